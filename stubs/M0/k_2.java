package M0;

/**
 * Stand-in for the Google Mobile Ads full-screen content callback; the app only passes it on.
 */
public class k_2 {
}
