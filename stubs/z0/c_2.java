/* Stand-in for SmartTabLayout's utils-v4 FragmentPagerItems (not served by any registry here), under
 * the name the callers use: the pages of a pager, each a title string resource and a fragment class.
 * b(context) = with(context), a(title, class) = add(title, class), c() = create(). */
package z0;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class c_2 extends ArrayList<c_2.Page> {
    final Context context;

    private c_2(Context context) {
        this.context = context;
    }

    public static Creator b(Context context) {
        return new Creator(new c_2(context));
    }

    static class Page {
        final int title;
        final Class<? extends Fragment> fragmentClass;

        Page(int title, Class<? extends Fragment> fragmentClass) {
            this.title = title;
            this.fragmentClass = fragmentClass;
        }
    }

    public static class Creator {
        private final c_2 items;

        Creator(c_2 items) {
            this.items = items;
        }

        public Creator a(int title, Class<? extends Fragment> fragmentClass) {
            items.add(new Page(title, fragmentClass));
            return this;
        }

        public c_2 c() {
            return items;
        }
    }
}
