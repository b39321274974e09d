package se.branefen.gpsorienteringrun;

import java.util.List;

class MainPagerAdapter extends androidx.fragment.app.n0 {
    final MainActivity activity;
    final String[] tabTitles;
    private List fragments;

    public MainPagerAdapter(MainActivity act, androidx.fragment.app.t fM, List frags) {
        super(fM);
        activity = act;
        // There are exactly two titles, courses then results; the fragment list needs the same
        // order and at most two entries, or a(pos) throws.
        tabTitles = new String[]{activity.getString(R.string.courseText), activity.getString(R.string.resultsText)};
        this.fragments = frags;
    }

    @Override
    public CharSequence a(int pos) {
        return tabTitles[pos];
    }

    @Override
    public int a() {
        return fragments.size();
    }

    @Override
    public androidx.fragment.app.k b(int pos) {
        // Unchecked cast: every entry in the list must be an androidx.fragment.app.k.
        return (androidx.fragment.app.k) fragments.get(pos);
    }
}
