/*
 * Exposes one string resource identifier as a static int constant.
 */
package androidx.recyclerview;

public final class R$string {
    /**
     * Private, so code outside the class cannot instantiate it.
     */
    private R$string() {
    }

    public static final int status_bar_notification_info_overflow = 2131755383;
}
