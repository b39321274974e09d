/*
 * Keeps a summary entry for each race result file in the app's gpsorienteering/result directory
 * and stores these entries in resultcache.xml there, so result lists need not reparse every file.
 * parseResult loads one result file and derives its entry, including the start time, the score
 * after penalties and several flags; loadCache and saveCache read and write the XML. One
 * constructor appends a single new result. Another reconciles the cache with the directory, drops
 * entries whose file is gone and, when files lack entries, starts a ResultCacheLoadTask to parse
 * them in the background. The static pendingListeners queue is shared by all instances: it holds
 * callbacks waiting for that task, and a non-empty queue means a task has not yet finished.
 */
package se.branefen.gpsorienteringrun;

import android.content.Context;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResultCache {
    /**
     * Set to false when a result file in the directory has no cached entry; reset to true by
     * loadCache.
     */
    private boolean upToDate = true;
    /**
     * Holds ResultEntry objects; rebuilt from the XML by loadCache and written back by saveCache.
     */
    Vector results = new Vector();
    /**
     * Names of files found on disk without a cached entry; filled by the scanning constructor and
     * read by ResultCacheLoadTask.
     */
    Vector missingFiles = new Vector();

    /**
     * Loads the cache, appends one entry for newResult and saves. Any older entry for the same
     * file name is not removed; a result file that reports an error adds no entry.
     */
    public ResultCache(Context con, String newResult) {

        // The context must be set before loadCache, which uses it to locate the files directory.
        context = con;
        loadCache();

        // The new result is parsed on the calling thread. A null entry means the result reported
        // an error, and the cache is saved either way.
        ResultEntry entry = parseResult(newResult);
        if (entry != null) results.add(entry);
        saveCache();
    }

    /**
     * Reads nothing: only for parseResult.
     */
    ResultCache(Context con) {
        context = con;
    }

    public ResultCache(Context con, DoneCallback listener) {

        // The cache is reloaded from the XML on each construction, so the entries reflect the file
        // rather than any earlier instance.
        context = con;
        loadCache();

        // A non-empty queue means an earlier load task is still pending. In that case this
        // instance neither scans nor parses, and only queues its callback.
        if(pendingListeners.isEmpty()) {
            File file = new File(context.getFilesDir() + "/gpsorienteering/result");
            SuffixFilter filter = new SuffixFilter("gpx");
            String[] fileList = file.list(filter);

            //Check if any files are missing from the cache
            for (int i = 0; fileList != null && i < fileList.length; i++) {
                String fileName = fileList[i];

                boolean found = false;

                if (fileName.length() == 12) //Files with 12-character names are not results
                {
                    found = true;
                }

                if (!found) {
                    for (Iterator<ResultEntry> iterator = results.iterator(); iterator.hasNext(); ) {
                        ResultEntry result = iterator.next();
                        if (result.fileName.equals(fileName)) {
                            found = true;
                        }
                    }
                }

                // A name with no entry is queued for parsing and marks the cache as not up to
                // date.
                if (!found) {
                    upToDate = false;
                    missingFiles.add(fileName);
                }
            }

            //Check if we have any results that no longer exists
            boolean changed = false;
            // Second pass: a cached entry whose file name no longer appears in the listing is
            // removed through the iterator. This is what allows removal while iterating the Vector
            // without a ConcurrentModificationException.
            for (Iterator<ResultEntry> iterator = results.iterator(); iterator.hasNext(); ) {
                ResultEntry result = iterator.next();
                boolean found = false;

                for (int i = 0; i < fileList.length; i++) {
                    String fileName = fileList[i];

                    if (result.fileName.equals(fileName)) {
                        found = true;
                    }
                }

                if (!found) {
                    iterator.remove();
                    changed = true;
                }
            }

            // The XML is rewritten here only when an entry was dropped; entries for missing files
            // are saved later by the load task.
            if (changed) {
                saveCache();
            }

            // When nothing is missing, the callback is not queued and this constructor never calls
            // it.
            if (!upToDate) {
                pendingListeners.add(listener);
                // The callback is queued before execute, so it is already in the list when
                // onPostExecute notifies the waiting callbacks.
                loadTask = new ResultCacheLoadTask(this, null);
                // The task parses this instance's missingFiles; doInBackground does not read the
                // argument.
                loadTask.execute("");
            }
        }
        else {
            // The queued callback is notified when the pending task finishes; this instance keeps
            // only the entries just read from the XML.
            pendingListeners.add(listener);
        }
    }

    /**
     * Returns a new Vector holding the same ResultEntry objects. Adding to or removing from the
     * returned list leaves the cache unchanged, but changes to an entry are shared.
     */
    public Vector getResults(){
        Vector res = new Vector();

        for (Iterator<ResultEntry> iterator = results.iterator(); iterator.hasNext(); ) {
            ResultEntry result = iterator.next();
            res.add(result);
        }

        return res;
    }

    /**
     * Course ids are matched by exact, case-sensitive equality, so entries stored with an empty id
     * match only "".
     */
    public Vector getResultsByCourse(String courseId) {
        Vector res = new Vector();

        for (Iterator<ResultEntry> iterator=results.iterator(); iterator.hasNext(); ) {
            ResultEntry result = iterator.next();
            if(result.courseId.equals(courseId)) {
                res.add(result);
            }
        }

        return res;
    }

    /**
     * Writes all entries to resultcache.xml in the result directory. Returns false if any
     * exception occurs, true otherwise.
     */
    public boolean saveCache()
    {
        File resultDir = new File(context.getFilesDir() + "/gpsorienteering/result");
        File result = new File(resultDir, "resultcache.xml");
        // try-with-resources closes the writer even when writing fails.
        try (XmlWriter writer = new XmlWriter(result)) {
            writer.startTag("results");
            // The version "5" must match the value loadCache accepts; otherwise the saved file is
            // deleted on the next load.
            writer.writeElement("fileversion", "5");

            for (Iterator<ResultEntry> iterator=results.iterator(); iterator.hasNext(); ) {
                ResultEntry entry = iterator.next();
                writer.startTag("result");
                // Element names here must stay in step with those read in loadCache. Elements that
                // loadCache reads without a presence check must always be written.
                writer.writeElement("filename", entry.fileName);
                writer.writeElement("time", Long.toString(entry.time));
                writer.writeElement("username", entry.username);
                writer.writeElement("resultid", entry.resultId);
                writer.writeElement("coursename", entry.courseName);
                writer.writeElement("courseid", entry.courseId);
                writer.writeElement("courselength", Integer.toString(entry.courseLength));
                writer.writeElement("nbcheckpoints", Integer.toString(entry.nbCheckpoints));
                writer.writeElement("mapname", entry.mapName);
                writer.writeElement("score", Integer.toString(entry.score));
                writer.writeElement("racetype", Integer.toString(entry.raceType));
                writer.writeElement("manual_punch", Boolean.toString(entry.manualPunch));
                writer.writeElement("forced_punch", Boolean.toString(entry.forcedPunch));
                writer.writeElement("paused_race", Boolean.toString(entry.pausedRace));
                writer.writeElement("aborted", Boolean.toString(entry.aborted));
                writer.writeElement("used_support", Boolean.toString(entry.usedSupport));
                writer.writeElement("starttime", entry.startTime);
                writer.endTag();
            }

            writer.endTag();
        }
        catch(Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Replaces the in-memory entries with those in resultcache.xml. Returns true only when the
     * file exists, carries version 5 and parses without an exception. A wrong or missing version,
     * or any exception, deletes the file; after an exception, entries read before it stay in
     * results.
     */
    private boolean loadCache() {
        boolean retValue = false;
        // Clearing first means a missing or rejected file yields an empty cache. The scanning
        // constructor then treats every result file as missing and reparses it.
        results.clear();
        missingFiles.clear();
        upToDate = true;

        File result_dir = new File(context.getFilesDir() + "/gpsorienteering/result");
        File the_file = new File(result_dir, "resultcache.xml");

        // Without the file nothing is loaded and false is returned.
        if(the_file.exists()) {
            try {

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(the_file);
                // normalize merges adjacent text nodes, so the first child of each element holds
                // its whole value.
                doc.getDocumentElement().normalize();
                boolean database_up_to_date = true;

                //Check version
                NodeList versionList = doc.getElementsByTagName("fileversion");

                //Delete file if signs of old version
                if(versionList.getLength() > 0) {
                    // Only the first fileversion element is checked, and its text must be present.
                    Element versionElement = (Element)versionList.item(0);
                    String version = versionElement.getChildNodes().item(0).getNodeValue();

                    if(!version.equals("5")) {
                        database_up_to_date = false;
                    }
                }
                else {
                    database_up_to_date = false;
                }

                if(database_up_to_date) {
                    retValue = true;
                    NodeList resultNodeList = doc.getElementsByTagName("result");
                    for (int i = 0; i < resultNodeList.getLength(); i++) {
                        Node node = resultNodeList.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element result = (Element) node;

                            // filename and time have no emptiness or presence check. An empty or
                            // absent element throws, and the catch below deletes the file.
                            Element fileNameElement = (Element) result.getElementsByTagName("filename").item(0);
                            String fileName = fileNameElement.getChildNodes().item(0).getNodeValue();

                            Element timeElement = (Element) result.getElementsByTagName("time").item(0);
                            long time = Long.parseLong(timeElement.getChildNodes().item(0).getNodeValue());

                            Element usernameElem = (Element) result.getElementsByTagName("username").item(0);
                            String username = "";
                            NodeList usernameChildren = usernameElem.getChildNodes();
                            // username, resultid, coursename, courseid, mapname and starttime must
                            // be present but may be empty, giving "". An empty courselength or
                            // nbcheckpoints gives 0.
                            if(usernameChildren.getLength() > 0)
                                username = usernameChildren.item(0).getNodeValue();

                            Element resultidElem = (Element) result.getElementsByTagName("resultid").item(0);
                            String resultId = "";
                            NodeList resultidChildren = resultidElem.getChildNodes();
                            if(resultidChildren.getLength() > 0)
                                resultId = resultidChildren.item(0).getNodeValue();

                            Element coursenameElem = (Element) result.getElementsByTagName("coursename").item(0);
                            String coursename = "";
                            NodeList coursenameChildren = coursenameElem.getChildNodes();
                            if(coursenameChildren.getLength() > 0)
                                coursename = coursenameChildren.item(0).getNodeValue();

                            Element courseidElem = (Element) result.getElementsByTagName("courseid").item(0);
                            String courseId = "";
                            NodeList courseidChildren = courseidElem.getChildNodes();
                            if(courseidChildren.getLength() > 0)
                                courseId = courseidChildren.item(0).getNodeValue();

                            Element courselengthElem = (Element) result.getElementsByTagName("courselength").item(0);
                            int courselength = 0;
                            NodeList courselengthChildren = courselengthElem.getChildNodes();
                            if(courselengthChildren.getLength() > 0)
                                courselength = Integer.parseInt(courselengthChildren.item(0).getNodeValue());

                            Element nbcheckpointsElem = (Element) result.getElementsByTagName("nbcheckpoints").item(0);
                            int nbcheckpoints = 0;
                            NodeList nbcheckpointsChildren = nbcheckpointsElem.getChildNodes();
                            if(nbcheckpointsChildren.getLength() > 0)
                                nbcheckpoints = Integer.parseInt(nbcheckpointsChildren.item(0).getNodeValue());


                            Element mapnameElem = (Element) result.getElementsByTagName("mapname").item(0);
                            String mapname = "";
                            NodeList mapnameChildren = mapnameElem.getChildNodes();
                            if(mapnameChildren.getLength() > 0)
                                mapname = mapnameChildren.item(0).getNodeValue();

                            // score, racetype and the five boolean flags may be absent, defaulting
                            // to 0 or false, so entries without them still load. When present,
                            // they must not be empty.
                            String value = "0";
                            NodeList scoreList = result.getElementsByTagName("score");
                            if(scoreList.getLength() > 0) {
                                Element scoreElem = (Element) scoreList.item(0);
                                value = scoreElem.getChildNodes().item(0).getNodeValue();
                            }
                            int score = Integer.parseInt(value);

                            int racetype = 0;
                            NodeList racetypeList = result.getElementsByTagName("racetype");
                            if(racetypeList.getLength() > 0) {
                                Element racetypeElem = (Element) racetypeList.item(0);
                                racetype = Integer.parseInt(racetypeElem.getChildNodes().item(0).getNodeValue());
                            }

                            boolean manualpunch = false;
                            NodeList manualpunchList = result.getElementsByTagName("manual_punch");
                            if(manualpunchList.getLength() > 0) {
                                Element manualpunchElem = (Element) manualpunchList.item(0);
                                // Boolean.parseBoolean returns true only for "true" (ignoring
                                // case) and false for any other text, so odd flag text does not
                                // throw.
                                manualpunch = Boolean.parseBoolean(manualpunchElem.getChildNodes().item(0).getNodeValue());
                            }
                            boolean forcedpunch = false;
                            NodeList forcedpunchList = result.getElementsByTagName("forced_punch");
                            if(forcedpunchList.getLength() > 0) {
                                Element forcedpunchElem = (Element) forcedpunchList.item(0);
                                forcedpunch = Boolean.parseBoolean(forcedpunchElem.getChildNodes().item(0).getNodeValue());
                            }
                            boolean pausedrace = false;
                            NodeList pausedraceList = result.getElementsByTagName("paused_race");
                            if(pausedraceList.getLength() > 0) {
                                Element pausedraceElem = (Element) pausedraceList.item(0);
                                pausedrace = Boolean.parseBoolean(pausedraceElem.getChildNodes().item(0).getNodeValue());
                            }
                            boolean aborted = false;
                            NodeList abortedList = result.getElementsByTagName("aborted");
                            if(abortedList.getLength() > 0) {
                                Element abortedElem = (Element) abortedList.item(0);
                                aborted = Boolean.parseBoolean(abortedElem.getChildNodes().item(0).getNodeValue());
                            }
                            boolean usedsupport = false;
                            NodeList usedsupportList = result.getElementsByTagName("used_support");
                            if(usedsupportList.getLength() > 0) {
                                Element usedsupportElem = (Element) usedsupportList.item(0);
                                usedsupport = Boolean.parseBoolean(usedsupportElem.getChildNodes().item(0).getNodeValue());
                            }

                            Element starttimeElem = (Element) result.getElementsByTagName("starttime").item(0);
                            String starttime = "";
                            NodeList starttimeChildren = starttimeElem.getChildNodes();
                            if(starttimeChildren.getLength() > 0)
                                starttime = starttimeChildren.item(0).getNodeValue();

                            // The constructor's argument order differs from the XML order: score
                            // comes second and racetype comes before courselength.
                            ResultEntry entry = new ResultEntry(username, score, time, fileName, resultId, coursename, courseId, racetype, courselength, nbcheckpoints, mapname, manualpunch, forcedpunch, pausedrace, aborted, usedsupport, starttime);
                            results.add(entry);

                        }
                    }

                }
                else {
                    //Delete file and return false
                    the_file.delete();

                    retValue = false;
                }

            } catch (Exception e) {
                e.getMessage();
                //Delete file and return false
                the_file.delete();

                retValue = false;
            }
        }

        return retValue;
    }

    /**
     * Builds a ResultEntry for one result file: the start time comes from the file name and the
     * other fields from RaceResult. Returns null when the result reports an error. If loading
     * throws, it still returns an entry, marked aborted, with the corrupt-file text as user name
     * and a score of 0.
     */
    final ResultEntry parseResult(String fileName) {
        String oid = "";
        String starttime = "";
        String mapName = "";
        String courseId = "";
        String courseName = "";
        String username = "";
        RaceResult result = null;

        //Extract start time from file name
        StringBuilder b = new StringBuilder(fileName);
        // Searching the reversed name finds the rightmost group of six digits, a space and four
        // digits in the original name.
        b.reverse();
        String reversedFileName = b.toString();

        Pattern p = Pattern.compile("\\d{4} \\d{6}");
        Matcher m = p.matcher(reversedFileName);

        int idx = -1;
        if (m.find())
            idx = m.end();

        if(idx != -1)
        {
            // m.end() in the reversed text equals the distance from the end of the name to the
            // start of the group, so this is the group's start index in the original.
            int aaaapos = fileName.length() - idx;
            // tmp is the 11-character group. A name containing "AABBCC DDEE" (each letter a digit)
            // gives "20AA-BB-CC DD:EE", because substring(4, 9) carries the CC digits, the space
            // and the DD digits together.
            String tmp = fileName.substring(aaaapos, aaaapos + 11);

            StringBuilder builder = new StringBuilder();
            builder.append("20");
            builder.append(tmp.substring(0, 2));
            builder.append("-");
            builder.append(tmp.substring(2, 4));
            builder.append("-");
            builder.append(tmp.substring(4, 9));
            builder.append(":");
            builder.append(tmp.substring(9, 11));

            starttime = builder.toString();
        }
        else {
            // Names without the group get this placeholder instead of a start time.
            starttime = "------ ----";
        }

        boolean manualPunch = false;
        boolean forcedPunch = false;
        boolean pausedRace = false;
        boolean aborted = false;
        boolean usedSupport = false;
        int score = 0;
        int raceType = 0;
        // Stays as the time for aborted results and for files that fail before their duration is
        // read.
        long time = 9999999999l;
        double totalDistance = 0.0;
        int nbCheckpoints = 0;

        try {
            result = new RaceResult();
            result.loadResult(context, fileName);
            if(!result.hasError()) {
                mapName = result.getMapName();
                oid = result.getResultId();
                courseId = result.getCourseId();
                raceType = result.getRaceType();

                //Fetch the penalty info
                int startTimeLimit = 45;
                int startTimePenalty = 3;
                int manualPunchPenalty = 2;

                if(raceType == 2) {
                    startTimeLimit = result.getRaceTimeLimit();
                    startTimePenalty = result.getPenaltyTimeLimit();
                    manualPunchPenalty = result.getPenaltyManual();
                }

                usedSupport = result.isSupported();
                aborted = result.isAborted();

                // The name without its last four characters, such as ".gpx", ending in ABORTED
                // also marks the result as aborted.
                if(fileName.substring(0, fileName.length() - 4).endsWith("ABORTED")) {
                    aborted = true;
                }

                Vector controls = result.getControls();

                int lastControlIndex = controls.size() - 1;
                // Extra controls count toward the checkpoint total but are not examined in the
                // loop below.
                nbCheckpoints = controls.size() + result.getExtraControls().size();
                totalDistance = result.getTotalDistance();

                score = result.getTotalPunchValue();

                courseName = result.getTrackName();

                username = result.getUsername();

                // i runs from 1 to size-1 and reads control i-1, so the last index is never passed
                // to getControl. With 5 controls, indices 0 to 3 are read and lastControlIndex is
                // 4.
                for (int i = 1; i < controls.size(); i++) {
                    RunResult run = result.getControl(i -1);

                    if (run.manualPunch) {
                        // The control at index lastControlIndex-1 only sets manualPunch for types
                        // 0 and 1 and is never penalised. Each earlier manually punched control costs
                        // manualPunchPenalty points in type 2.
                        if (i < lastControlIndex || raceType == 0 || raceType == 1)
                            manualPunch = true;

                        if (raceType == 2 && i < lastControlIndex)
                            score -= manualPunchPenalty;
                    }

                    // A forced resume counts the same as a forced punch.
                    if (run.forcedPunch || run.forcedResume)
                        forcedPunch = true;

                    if (run.countPausedLegs() > 0) {
                        pausedRace = true;
                    }
                }

                time = result.getTotalDuration();

                //Apply penalty
                if(raceType == 2) {
                    // The limit is minutes converted to milliseconds, e.g. 45 becomes 2,700,000.
                    long limit = startTimeLimit * 60 * 1000;
                    // The comparison is in whole seconds, so being less than one second over costs
                    // nothing. Each started minute over then costs startTimePenalty: 2,830,000 ms
                    // is 130,000 over, giving 130,000 / 60,000 + 1 = 3 minutes, which is 9 points
                    // with a penalty of 3.
                    if(time / 1000 > limit / 1000) {
                        long diff = time - limit;
                        diff = (diff / 60000) + 1;
                        score -= (diff * startTimePenalty);
                    }
                }

                // Aborted results keep their computed score but take the fixed large time.
                if (aborted)
                    time = 9999999999l;

            }
            else {
                // An error result gets no entry, so the caller adds nothing for this file.
                return null;
            }
        } catch (Exception e) {
            //Loading of result failed
            username = context.getString(R.string.corrupt_file);
            aborted = true;
            score = 0;
            manualPunch = false;
            forcedPunch = false;
            pausedRace = false;
        }

        // totalDistance is truncated to an int for the course length.
        ResultEntry entry = new ResultEntry(username, score, time, fileName, oid, courseName, courseId, raceType, (int)totalDistance, nbCheckpoints, mapName, manualPunch, forcedPunch, pausedRace, aborted, usedSupport, starttime);
        return entry;
    }

    /**
     * Shared by every ResultCache instance. The constructors add to it and the load task's
     * onPostExecute empties it; it stays non-empty while a load task is pending.
     */
    static Vector pendingListeners = new Vector();
    private Context context = null;
    private ResultCacheLoadTask loadTask = null;
}
