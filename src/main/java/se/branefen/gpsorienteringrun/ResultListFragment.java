/*
 * Fragment listing saved race results, with a text filter and a sort-order toggle. loadResults
 * reads entries from ResultCache, joins each one with its publish or download state from
 * SharedFilesStore and turns it into a map of display strings in allResults. It then sorts that
 * list and filters it into filteredResults, which backs the ListView through a SimpleAdapter. The
 * item, filter and sort listeners receive this fragment so they can reach its package-visible
 * state. A reload happens when the view is created, when ResultCache calls onFinished, and on
 * resume when a preference flag asks for one.
 */
package se.branefen.gpsorienteringrun;
import app.scanner.util.RaceUtils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class ResultListFragment extends Fragment implements DoneCallback {

    // widget references
    EditText filterInput = null;
    private TextView sortOrderView = null;
    /**
     * Set to false by loadResults only when the cache returned no entries.
     */
    boolean hasResults = true;
    /**
     * Each element is a HashMap<String, String> with the keys date, course, info1, info2, info3,
     * filename, code and courseid.
     */
    private ArrayList allResults = new ArrayList();
    /**
     * The subset of allResults that matches filterText, kept in the same order; it is the
     * adapter's data.
     */
    ArrayList filteredResults = new ArrayList();
    /**
     * Compared with lower-cased course names, so matching ignores case only while this holds
     * lower-case text. An empty string matches every row.
     */
    String filterText = "";
    private Vector loadedResults = null;
    private ListView resultListView = null;
    /**
     * Clamped into the range of filteredResults on every filter pass.
     */
    int selectedPosition = 0;

    // construct item click listener
    AdapterView.OnItemClickListener itemClickListener = new ResultListItemClickListener(this);

    // construct text watcher
    TextWatcher filterWatcher = new SearchTextWatcher(this);

    // construct sort order button listener
    View.OnClickListener sortClickListener = new SortOrderButtonListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.result_list, container, false);
        //
        // widget handles
        //
        filterInput = rootView.findViewById(R.id.filter);
        // The watcher is attached before loadResults runs, so the setText("") call there also
        // reaches it.
        filterInput.addTextChangedListener(filterWatcher);
        sortOrderView = rootView.findViewById(R.id.sortOrder);
        sortOrderView.setOnClickListener(sortClickListener);

        resultListView = rootView.findViewById(R.id.resultlist);
        resultListView.setOnItemClickListener(itemClickListener);
        setHasOptionsMenu(true);
        //
        // load saved results
        //
        loadResults();

        return rootView;

    }

    @Override
    public void onFinished() {
        // ResultCache receives this fragment as its DoneCallback, so a finished cache operation
        // rebuilds the list.
        loadResults();
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A true flag in default preferences forces a reload. It is reset to false first, with a
        // synchronous commit, so each request triggers only one reload.
        boolean forceRefresh = settings.getBoolean("refresh_fragment_results", false);
        if (forceRefresh) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("refresh_fragment_results", false);
            editor.commit();
            loadResults();
        }
    }

    /**
     * Sort results
     */

    final void sortResults() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // sort results
        switch(settings.getString("sort_results", "3")) {
            case "1":
                // Course name is the first key and date the tiebreak, and the toggle label changes
                // to match.
                Collections.sort(allResults, new MapKeyComparator("course", true, "date", false));
                sortOrderView.setText("\u2191ABC");
                break;
            default:
                Collections.sort(allResults, new MapKeyComparator("date", false, "course", true));
                sortOrderView.setText("\u2193"+getString(R.string.date));
                break;
        }
    }

    /**
     * Filter results on text inserted in search field
     */

    final void filterResults() {
        // The list is rebuilt from scratch each time by walking allResults in its sorted order, so
        // filtering keeps the current sort.
        filteredResults.clear();
        for (int i = 0; i < allResults.size(); i++) {
            String courseDescription = (String)((HashMap)allResults.get(i)).get("course");
            if (courseDescription.toLowerCase().contains(filterText)) {
                filteredResults.add(allResults.get(i));
            }
        }
        // A new adapter is built on every pass and binds the five display keys to the row views by
        // position. filename, code and courseid stay in the map but are not bound.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), filteredResults, R.layout.result_list_row,
                new String[] { "date", "course", "info1", "info2", "info3" },
                new int[] { R.id.DATETIME, R.id.COURSE, R.id.INFO1, R.id.INFO2, R.id.INFO3 }
                );

        resultListView.setAdapter(adapter);
        // Example: a selectedPosition of 8 with 3 matching rows becomes 2, and a negative value
        // becomes 0.
        selectedPosition = Math.min(Math.max(0, selectedPosition), (filteredResults.size() - 1) );
        resultListView.setSelection(selectedPosition);

    }

    public int getResultCount() {
        return allResults.size();
    }
    /**
     * load results and fill the result list
     */

    public void loadResults() {
        // getString, getContext and getActivity need a host, and onFinished can arrive after the
        // fragment is detached, so this returns early when not attached.
        if (!isAdded()) return;

        // Each load makes a new ResultCache and passes this fragment as its completion callback.
        ResultCache cache = new ResultCache(getActivity(), this);
        loadedResults = cache.getResults();

        // results loaded
        if (loadedResults.size() == 0) {
            hasResults = false;
        } else {
            hasResults = true;
        }

        // put data in arraylist
        allResults.clear();
        SharedFilesStore localResults = new SharedFilesStore(getContext());

        for (Iterator it = loadedResults.iterator(); it.hasNext();) {
            String code = "";
            ResultEntry result = (ResultEntry)it.next();

            String course = result.courseName;
            String raceType = getString(R.string.course_type_standard);

            // Codes 1, 2 and 3 pick their own labels; 0 and any other value keep the standard
            // label.
            switch (result.raceType) {
                case 1:
                    raceType = getString(R.string.course_type_any_order);
                    break;
                case 2:
                    raceType = getString(R.string.course_type_rogaining);
                    break;
                case 3:
                    raceType = getString(R.string.course_type_scatter);
                    break;

            }
            // The extension is stripped so the name matches what SharedFilesStore.findResult looks
            // up. When it returns null, the row gets no status suffix and an empty code.
            String filename = RaceUtils.stripExtension(result.fileName);
            DownloadStatus downloadStatus = localResults.findResult(filename);

            String downloaded = "";
            if (downloadStatus != null) {
                code = downloadStatus.code;
                // Downloaded results get a suffix naming the level of detail, punches only or
                // complete track; results that are not downloaded are marked published.
                if (downloadStatus.downloaded) {
                    downloaded += " - " + getString(R.string.downloaded) + " ";
                    if (downloadStatus.punchesOnly) {
                        downloaded+=getString(R.string.punches_only);
                    } else {
                        downloaded+=getString(R.string.complete_track);
                    }
                } else {
                    downloaded += " - " + getString(R.string.published);
                }
            }

            String info1 = result.username + downloaded;
            String info2;
            // Aborted runs show only the type and the aborted note, with no control count or
            // length.
            if (result.aborted) {
                info2 = raceType + ". " + getString(R.string.race_aborted) + ".";
            } else {
                // Scatter (3) and rogaining (2) omit the course length. Every other type appends
                // it in metres.
                if ((result.raceType == 3) || (result.raceType == 2)) {
                    // Two is subtracted from the waypoint count, so 12 waypoints show as 10
                    // control points.
                    info2 = raceType + ", " + Integer.toString(result.nbCheckpoints - 2) + " " + getString(R.string.control_points);
                } else {
                    info2 = raceType + ", " + Integer.toString(result.nbCheckpoints - 2) + " " + getString(R.string.control_points);
                    info2 += ", " + result.courseLength + " m";
                }
            }
            String info3 = getString(R.string.map) + ": " + result.mapName;

            HashMap<String, String> resultEntry = new HashMap<String, String>();

            resultEntry.put("date", result.startTime);
            resultEntry.put("course", course);
            resultEntry.put("info1", info1);
            resultEntry.put("info2", info2);
            resultEntry.put("info3", info3);
            resultEntry.put("filename", filename);
            resultEntry.put("code", code);
            resultEntry.put("courseid", result.courseId);

            allResults.add(resultEntry);
        }
        // show filter input if there are lots of results
        boolean hideFilterInput = allResults.size() <= 5;

        if (hideFilterInput) {
            filterInput.setVisibility(View.GONE);
            sortOrderView.setVisibility(View.GONE);
        } else {
            filterInput.setVisibility(View.VISIBLE);
            sortOrderView.setVisibility(View.VISIBLE);
        }
        // sort results
        sortResults();
        // clear filter
        filterText = "";
        filterInput.setText("");
        filterResults();

    }

}
