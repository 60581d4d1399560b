package M0;

/**
 * Stand-in for the Google Mobile Ads load error; the app only passes it on.
 */
public class l_2 {
}
