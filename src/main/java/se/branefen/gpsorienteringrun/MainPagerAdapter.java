package se.branefen.gpsorienteringrun;

import java.util.List;

class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    final MainActivity activity;
    final String[] tabTitles;
    private List fragments;

    public MainPagerAdapter(MainActivity act, androidx.fragment.app.FragmentManager fM, List frags) {
        super(fM);
        activity = act;
        // There are exactly two titles, courses then results; the fragment list needs the same
        // order and at most two entries, or getPageTitle(pos) throws.
        tabTitles = new String[]{activity.getString(R.string.courseText), activity.getString(R.string.resultsText)};
        this.fragments = frags;
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        return tabTitles[pos];
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public androidx.fragment.app.Fragment getItem(int pos) {
        // Unchecked cast: every entry in the list must be an androidx.fragment.app.Fragment.
        return (androidx.fragment.app.Fragment) fragments.get(pos);
    }
}
