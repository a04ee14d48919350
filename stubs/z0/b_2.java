/* Stand-in for SmartTabLayout's utils-v4 FragmentPagerItemAdapter (not served by any registry here),
 * under the name the callers use: creates the listed fragments; u(position) = getPage(position), the
 * page's fragment once the pager has created it, else null. */
package z0;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

@SuppressWarnings("deprecation")
public class b_2 extends FragmentPagerAdapter {
    private final c_2 pages;
    private final SparseArray<Fragment> created = new SparseArray<Fragment>();

    public b_2(FragmentManager fragmentManager, c_2 pages) {
        super(fragmentManager);
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        return Fragment.instantiate(pages.context, pages.get(position).fragmentClass.getName());
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.context.getString(pages.get(position).title);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object page = super.instantiateItem(container, position);
        created.put(position, (Fragment) page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object page) {
        created.remove(position);
        super.destroyItem(container, position, page);
    }

    public Fragment u(int position) {
        return created.get(position);
    }
}
