package M0;

/**
 * Stand-in for the Google Mobile Ads ad request; the app only passes it on.
 */
public class f_2 {
}
