/*
 * Shows the course files kept under the app's files directory in gpsorienteering/courses, with one
 * list row per GPX file. loadCourses parses each file into a HashMap row in allCourses, holding
 * the name, code, creation time, type label, control and length text, map and published status. It
 * then calls sortCourses to order those rows by a preference, and filterCourses to copy the rows
 * that match the name text and race type into visibleCourses and bind them to the list. The helper
 * listeners receive this fragment and drive filtering, sorting and item clicks. The floating
 * button's context menu adds courses by typed code or QR scan, and onResume reloads when a
 * preference flag asks for it.
 */
package se.branefen.gpsorienteringrun;
import app.scanner.util.RaceUtils;
import com.google.zxing.integration.android.IntentIntegrator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Courses are currently held on a flat file in XML GPX format.
public class CourseListFragment extends androidx.fragment.app.Fragment {

    /**
     * Name filter input. loadCourses blanks it after every reload, and its edits go to
     * filterWatcher.
     */
    EditText filterField = null;
    TextView filterTypeView = null;
    private TextView sortOrderView = null;
    private ListView courseList = null;
    private MovableFloatingActionButton fab = null;
    /**
     * False only while the directory holds no matching files and the single placeholder row is
     * shown. It is passed on as show_help when the download screen opens.
     */
    boolean hasCourses = true;
    /**
     * Tested with contains against each course name in lower case, so an empty string lets every
     * name through.
     */
    String filterText = "";
    /**
     * -1 lets every race type through; any other value is compared as text with each row's
     * "raceType" entry.
     */
    int raceTypeFilter = -1;
    /**
     * Kept inside the visible range by filterCourses after every rebuild.
     */
    int selectedIndex = 0;
    /**
     * One HashMap of string values per course file; visibleCourses holds the subset that the
     * adapter currently shows.
     */
    private ArrayList allCourses = new ArrayList();
    ArrayList visibleCourses = new ArrayList();

    /**
     * Each helper listener is built with this fragment as its only argument.
     */
    View.OnClickListener fabClickListener = new ContextMenuOpenListener(this);
    AdapterView.OnItemClickListener itemClickListener = new CourseItemClickListener(this);
    TextWatcher filterWatcher = new FilterTextWatcher(this);
    View.OnClickListener filterTypeClickListener = new RaceTypeClickListener(this);
    View.OnClickListener sortOrderClickListener = new SortOrderClickListener(this);
    /**
     * Used as the positive button of the "not logged in" dialog shown from the context menu.
     */
    private DialogInterface.OnClickListener loginDialogListener = new AccountDialogClickListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.run_list, container, false);

        filterField = view.findViewById(R.id.filter);
        filterField.addTextChangedListener(filterWatcher);

        filterTypeView = view.findViewById(R.id.filterType);
        filterTypeView.setOnClickListener(filterTypeClickListener);

        sortOrderView = view.findViewById(R.id.sortOrder);
        sortOrderView.setOnClickListener(sortOrderClickListener);

        courseList = view.findViewById(R.id.runlist);
        courseList.setOnItemClickListener(itemClickListener);
        setHasOptionsMenu(true);

        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(fabClickListener);
        // register the context menu for the floating action button (fab)
        fab.setOnCreateContextMenuListener(this);

        // Runs last because loadCourses sets text and visibility on the views found above. A false
        // result means the courses directory could not be listed, and then the activity is closed
        // after a long toast.
        if(!loadCourses()) {
            Toast.makeText(getActivity(), getString(R.string.error_restart_app), Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Reload the courses when the preferences ask for it
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The flag is written back to false with a synchronous commit before reloading, so each
        // request causes one reload.
        if(prefs.getBoolean("refresh_fragment_courses", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("refresh_fragment_courses", false);
            editor.commit();
            loadCourses();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Item ids 12 and 13 are the ones handled in onContextItemSelected.
        menu.add(0, 12, 0, R.string.add_course_8char);
        menu.add(0, 13, 0, R.string.qrcode_scan);
    }

    // NOTE: this is used for context menu items in the fab button
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        // Drops focus from the filter field before a dialog or another screen takes over.
        filterField.clearFocus();

        switch (item.getItemId()) {
            case 12:
                // Only statuses 1 and 2 open the download screen; any other value shows the login
                // prompt instead.
                int userStatus = RaceUtils.getUserStatus();
                if(userStatus == 2 || userStatus == 1) {
                    Intent intent = new Intent(getActivity(), FileDownloadActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("itemtype", 8);     // typed 8 character code
                    bundle.putString("courseid", "");
                    // show_help is true only while the placeholder row stands in for an empty
                    // course list.
                    bundle.putBoolean("show_help", !hasCourses);
                    intent.putExtras(bundle);
                    // Started from the activity, so the result with request code 47 is delivered
                    // to the activity rather than to this fragment.
                    getActivity().startActivityForResult(intent, 47);
                    result = true;
                } else {
                    // user not logged in
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.user_not_logged_in)
                            .setMessage(R.string.user_need_to_be_logged_in)
                            .setPositiveButton(R.string.login, this.loginDialogListener)
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    // The item counts as not handled because only the dialog was shown.
                    result = false;
                }
                break;

            case 13:
                // ZXing scan limited to QR codes, using camera 0 with no beep and no saved barcode
                // image.
                IntentIntegrator intentQR = new IntentIntegrator(getActivity());
                intentQR.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                intentQR.setPrompt(getString(R.string.qrcode_scan));
                intentQR.setCameraId(0);
                intentQR.setBeepEnabled(false);
                intentQR.setBarcodeImageEnabled(false);
                intentQR.initiateScan();
                result = true;
                break;
            default:
                super.onContextItemSelected(item);
                result = false;
        }
        return result;
    }

    void sortCourses() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The "sort_courses" preference defaults to "1". That value sorts by name with an up-arrow
        // label; any other value sorts by createTime with a down-arrow date label.
        String sortOrder = (prefs.getString("sort_courses", "1"));

        if(sortOrder.equals("1")) {
            // Alphabetical by name
            Collections.sort(allCourses, new MapKeyComparator("name",true));
            sortOrderView.setText("\u2191ABC");      // up arrow
        } else {
            // Chronological
            Collections.sort(allCourses, new MapKeyComparator("createTime",false));
            sortOrderView.setText(new StringBuilder().append("\u2193").append(getString(R.string.date)).toString());      // down arrow
        }

    }

    public boolean loadCourses() {
        boolean loadOK = true;

        // When the fragment is detached nothing is read and the method still returns true.
        if(isAdded()) {       // Check fragment is attached
            // Show list of gpx course files from the courses directory.
            File directory = getContext().getFilesDir();
            String fullPath = directory + "/gpsorienteering/courses";

            File listProvider = new File(fullPath);
            // Only names that the filter accepts for the "gpx" suffix are listed. File.list
            // returns null when the path cannot be listed, and that is the only case reported as
            // failure.
            String[] files = listProvider.list(new SuffixFilenameFilter(this, "gpx"));

            if (files == null) {
                loadOK = false;
            } else {
                allCourses.clear();

                int length;
                // With no files, one placeholder row is added with every key present, so sorting,
                // filtering and code lookup still find strings.
                if (files.length == 0) {
                    HashMap courseMap = new HashMap();
                    courseMap.put("name", getString(R.string.press_plus_course));
                    courseMap.put("filename", "");
                    courseMap.put("createTime", "-");
                    courseMap.put("code", "");
                    courseMap.put("info2", "");
                    courseMap.put("info3", "");
                    courseMap.put("upload", "");
                    courseMap.put("map", "");
                    courseMap.put("raceType", "");
                    allCourses.add(courseMap);
                    hasCourses = false;
                } else {
                    String mapName;
                    String runName;
                    SharedFilesStore sharedStore = new SharedFilesStore(getContext());

                    for (int i = 0; i < files.length; i++) {
                        length = files[i].length();
                        // Drops the last four characters, e.g. "Park.gpx" becomes "Park".
                        runName = files[i].substring(0,length - 4);     // remove '.gpx' on the end of file name

                        // Remove a bracketed 8 character suffix, e.g. "(12345678)", from the end of the name
                        int nameLength = runName.length();
                        // Example: "Forest(ABCD1234)" has length 16, so openIndex is 6, which
                        // holds '(' while the last character is ')', giving "Forest". Requiring
                        // more than 10 characters leaves at least one character of name.
                        if(nameLength > 10) {
                            int openIndex = nameLength - 10;
                            if (runName.charAt(openIndex) == '(' && runName.charAt(nameLength - 1) == ')') {
                                runName = runName.substring(0, openIndex);
                            }
                        }

                        // Defaults that remain in place if parsing stops early.
                        String createTime = "";
                        String courseID = "";
                        mapName = "";
                        int raceType = 0;
                        int mapCount = 0;
                        int penaltyTotal = 0;
                        int courseLength = 0;

                        try {
                            File directory1 = getContext().getFilesDir();
                            File coursesDir = new File(directory1 +"/gpsorienteering/courses");

                            File file = new File(coursesDir, files[i]);
                            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                            Document doc = dBuilder.parse(file);
                            doc.getDocumentElement().normalize();

                            // A file without a metadata or time element throws here, and the catch
                            // block then shows it with an empty time and zeroed statistics.
                            Element eElement = (Element)doc.getElementsByTagName("metadata").item(0);
                            NodeList nl = eElement.getElementsByTagName("time");
                            Element el = (Element)nl.item(0);
                            NodeList child = el.getChildNodes();
                            if (child.getLength() > 0) {
                                createTime = child.item(0).getNodeValue().trim();
                            } else {
                                createTime = "";
                            }

                            // Map names
                            mapName ="";
                            nl = doc.getElementsByTagName("map");
                            if (nl.getLength() > 0) {
                                el = (Element) nl.item(0);
                                child = el.getChildNodes();
                                if (child.getLength() > 0) {
                                    mapName = child.item(0).getNodeValue().trim();
                                } else {
                                    mapName = "";
                                }
                            }

                            // Course id
                            courseID = "";
                            nl = doc.getElementsByTagName("courseid");
                            // The course id is read only when the first courseid element has a
                            // child node; otherwise the row has an empty code.
                            if (nl.getLength() > 0 && nl.item(0).hasChildNodes()) {
                                courseID = nl.item(0).getChildNodes().item(0).getNodeValue().trim();
                            } else {
                                courseID = "";
                            }

                            // Racetype and courselength
                            raceType = 0;
                            mapCount = 0;
                            nl = doc.getElementsByTagName("racetype");
                            if ((nl.getLength() > 0)) {
                                child = nl.item(0).getChildNodes();
                                if (child.getLength() > 0) {
                                    // Text that is not a number throws, and the catch block then
                                    // resets the type to 0.
                                    raceType = Integer.parseInt(child.item(0).getNodeValue().trim());
                                }
                            }

                            // loop through all the points and add up the distances between each pair
                            NodeList pointList = doc.getElementsByTagName("rtept");

                            double courseLengthMeters = 0;
                            Double lat = 0., lon = 0., latPrev = 0., lonPrev = 0.;

                            for (int point = 0; point < pointList.getLength(); point++) {
                                Node node = pointList.item(point);
                                if(node.getNodeType() == Node.ELEMENT_NODE) {
                                    Element elementPoints = (Element)node;
                                    String latPoint = elementPoints.getAttribute("lat");
                                    String lonPoint = elementPoints.getAttribute("lon");
                                    lat = Double.parseDouble(latPoint);
                                    lon = Double.parseDouble(lonPoint);

                                    // Store for pair-wise
                                    if (point > 0) {
                                        float[] result = new float[2];
                                        // Location.distanceBetween writes the distance in metres
                                        // into result[0].
                                        Location.distanceBetween(latPrev, lonPrev, lat, lon, result);
                                        courseLengthMeters += result[0];
                                    }
                                    // For race type 2 (labelled rogaining), the first value
                                    // element of each point adds to penaltyTotal.
                                    if (raceType == 2) {
                                        NodeList sublist = elementPoints.getElementsByTagName("value");
                                        if (sublist.getLength() > 0) {
                                            penaltyTotal += Integer.parseInt(sublist.item(0).getChildNodes().item(0).getNodeValue());
                                        }
                                    }
                                    latPrev = lat;
                                    lonPrev = lon;
                                }
                            }

                            // Truncated to whole metres, e.g. 1234.9 becomes 1234.
                            courseLength = (int) courseLengthMeters;

                            // Zero length, from fewer than two points or all points at one spot,
                            // makes the course show as empty of controls and type.
                            if(courseLength == 0) {
                                courseLength = 0;
                                mapCount = 0;
                                raceType = 0;
                                penaltyTotal = 0;
                            } else {
                                // Counts every point but two as control points, e.g. 7 route
                                // points give 5.
                                mapCount = Math.max(0, (pointList.getLength() - 2));
                            }

                        }
                        catch (Exception exc) {
                            // Any parse, missing-element or number error keeps the row but zeroes
                            // its statistics. The name, and any time, map or code already read,
                            // stay as they are.
                            courseLength = 0;
                            mapCount = 0;
                            raceType = 0;
                            penaltyTotal = 0;
                        }

                        // The standard label covers type 0 and any unknown value.
                        String s = getString(R.string.course_type_standard);
                        switch(raceType) {
                            case 1:
                                s = getString(R.string.course_type_any_order);
                                break;
                            case 2:
                                s = getString(R.string.course_type_rogaining);
                                break;
                            case 3:
                                s = getString(R.string.course_type_scatter);
                                break;
                            case 0:
                            default:
                                break;
                        }    // End case

                        String info1 = s;
                        // Reads as, for example, "5 control points, 3200 m", with the penalty
                        // total appended only when it is above zero.
                        String info2 = new StringBuilder().append(Integer.toString(mapCount)).append(" ").append(getString(R.string.control_points)).append(", ").append(courseLength).append(" m").toString();
                        if(penaltyTotal > 0) {
                            info2 = new StringBuilder().append(info2).append(", ").append(Integer.toString(penaltyTotal)).append(getString(R.string.course_penalty_manual_punch_unit)).toString();
                        }
                        s = new StringBuilder().append(getString(R.string.map)).append(": ").toString();
                        if (mapName.equals("")) {
                            s = new StringBuilder().append(s).append(getString(R.string.no_map)).toString();
                        } else {
                            s = s + mapName;
                        }
                        String info3 = s;
                        String info4 = "";

                        // The published text goes into the "upload" key only when the shared
                        // store's isKnownAny accepts this course id.
                        if(sharedStore.isKnownAny(courseID)) {
                            info4 = new StringBuilder().append(getString(R.string.published)).append(". ").append(getString(R.string.code)).append(": ").append(courseID).toString();
                        }

                        HashMap coursesMap = new HashMap();
                        coursesMap.put("name", runName);
                        coursesMap.put("code", courseID);
                        coursesMap.put("createTime", createTime);
                        coursesMap.put("info1", info1);
                        coursesMap.put("info2", info2);
                        coursesMap.put("info3", info3);
                        coursesMap.put("upload", info4);
                        coursesMap.put("raceType", Integer.toString(raceType));       // for use for filtering
                        coursesMap.put("map", mapName);
                        allCourses.add(coursesMap);
                        hasCourses = true;
                    }
                }
                // Five or fewer rows, counting the placeholder, hide the filter and sort controls.
                boolean hideFilter = false;
                if (allCourses.size() <= 5) {
                    hideFilter = true;
                }
                if (hideFilter) {
                    // A hidden type filter would still hide courses, so it goes back to all types
                    raceTypeFilter = -1;
                    filterTypeView.setText(R.string.all_types);
                    filterField.setVisibility(View.GONE);
                    filterTypeView.setVisibility(View.GONE);
                    sortOrderView.setVisibility(View.GONE);
                } else {
                    filterField.setVisibility(View.VISIBLE);
                    filterTypeView.setVisibility(View.VISIBLE);
                    sortOrderView.setVisibility(View.VISIBLE);
                }

                sortCourses();

                // filterText is reset directly and filterCourses is called explicitly, so the list
                // is rebuilt after every reload whatever the text watcher does.
                filterText = "";
                filterField.setText("");
                filterCourses();
            }
        }
        return loadOK;
    }

    void filterCourses() {
        String testStr;

        visibleCourses.clear();
        // A row must pass the name test first, then the race type test unless raceTypeFilter is
        // -1.
        for(int i = 0; i < allCourses.size(); i++) {
            testStr = (String) ((HashMap)allCourses.get(i)).get("name");
            if(testStr.toLowerCase().contains(filterText)) {
                if(raceTypeFilter == -1) {  // code for no filter
                    visibleCourses.add(allCourses.get(i));
                } else {
                    testStr = (String) ((HashMap)allCourses.get(i)).get("raceType");
                    if(testStr.equals(Integer.toString(raceTypeFilter))) {
                        visibleCourses.add(allCourses.get(i));
                    }
                }
            }
        }

        // A new adapter is built on every rebuild, mapping the five row keys to the matching views
        // in run_list_row.
        UploadBadgeAdapter adapter = new UploadBadgeAdapter(this, getActivity(), visibleCourses, R.layout.run_list_row,
                new String[] {"name", "upload", "info1", "info2", "info3"},
                new int[] {R.id.NAME, R.id.UPLOADED, R.id.INFO1, R.id.INFO2, R.id.INFO3});
        courseList.setAdapter(adapter);
        // Example: index 7 with 3 visible rows becomes 2. With no visible rows the result is -1.
        selectedIndex = Math.min(Math.max(0,selectedIndex),visibleCourses.size() - 1);
        courseList.setSelection(selectedIndex);
    }

    /**
     * Linear search in the current sort order. The first row whose code equals the argument wins,
     * and an empty string comes back when none match, so an empty code matches the first row whose
     * code is empty.
     */
    public String getCourseNameByCode(String code) {
        String result = "";
        for(int i = 0; i < allCourses.size(); i++) {
            if(((String)((HashMap)allCourses.get(i)).get("code")).equals(code)) {
                result = (String) ((HashMap)allCourses.get(i)).get("name");
                i = allCourses.size();        // stop further searching
            }
        }
        return result;
    }
}
