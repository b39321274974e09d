package se.branefen.gpsorienteringrun;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.FileDownloadTask;
import app.scanner.util.RaceUtils;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class CourseDownloader {

    private StorageReference storageRef;
    private String remotePath = "";
    String courseName = "";
    String localSubFolder = "";
    Vector downloadedFiles = new Vector();
    String errorMessage = "";
    boolean isPrivate;
    int kind;
    boolean published = false;
    Context context = null;
    DownloadCallback callback = null;
    private String userId="undefined";
    String name = "";

    /**
     * Downloads a course, map grid or result package from storage.
     * Protected map grids are fetched as a koe file, everything else as a koc file.
     */

    public void download(Context context, DownloadCallback callback, boolean isPrivate, int kind, String name, String courseName, boolean published, boolean thirdPartySource) {
        this.context = context;
        this.callback = callback;
        this.isPrivate = isPrivate;
        this.kind = kind;
        this.name = name;
        this.courseName = courseName;
        this.published = published;
        downloadedFiles.clear();

        // Get a reference to the firebase storage object
        storageRef = FirebaseStorage.getInstance().getReference();

        // Get the user UID
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            Toast.makeText(this.context, this.context.getString(R.string.user_not_logged_in), Toast.LENGTH_SHORT).show();
            return;
        }

        userId = user.getUid();

        switch (this.kind) {
            case 8: // Course definition

                // Set remote path, depending on if the course is private or shared
                if (this.isPrivate) {
                    remotePath = "privatecourses/" + userId + "/";
                } else {
                    // Shared courses
                    remotePath = "protectedcourses/";
                }
                // Set the local sub folder
                localSubFolder = "/gpsorienteering/courses";
                break;

            case 4: // Map grid

                // Set remote path, depending on if the mapids is private or shared
                if (this.isPrivate) {
                    remotePath = "privatemaps/" + userId + "/";
                } else {
                    // Shared mapids
                    remotePath = "protectedmaps/";
                }
                // Set the local sub folder
                localSubFolder = "/gpsorienteering/mapids";
                break;

            case 12: // Result file

                // Set remote path, depending on if the result is private or shared
                if (this.isPrivate) {
                    remotePath = "privateresult/" + userId + "/" + this.courseName + "/";
                } else {
                    remotePath = "protectedresult/" + this.courseName + "/";
                }
                // Set the local sub folder
                localSubFolder = "/gpsorienteering/result";
                break;

            default:
                // Not implemented
                break;
        }


        // Get a reference to the file on storage
        String filename = name + ".koc";

        if (kind == 4) {
            if (!this.isPrivate) {
                // Special handling of protected map grids
                filename = RaceUtils.unpackPairs(name) + ".koe";
            }
        }

        // Get a reference to the folder on the local storage
        File fd = context.getFilesDir();
        File localFile = new File(fd + "/gpsorienteering/" + filename);
        this.downloadedFiles.add("/gpsorienteering/" + filename);

        // Create a FileUri for the local file
        Uri uri = Uri.fromFile(localFile);

        // Get a reference to the file on server storage
        StorageReference srFile = storageRef.child(remotePath + filename);

        // Download the file
        FileDownloadTask task = srFile.getFile(uri);
        task.addOnSuccessListener(new DownloadSuccessListener(this, localFile));
        task.addOnFailureListener(new LoadErrorHandler(this));
    }



    // Returns the eight characters between the parentheses at the end of a file name without extension
    private String extractId(String aName) {
        aName = aName.substring(0, aName.length() - 4);
        int length = aName.length();
        if (length > 10 && aName.charAt( length - 10) == '(' && aName.charAt( length - 1) == ')')
            return aName.substring(length - 9, length - 1);
        else
            return "--------";
    }

    // Removes the temporary files and reports the outcome to the callback
    void finishDownload(boolean success) {
        File filesDir = context.getFilesDir();
        for (Object path : downloadedFiles) {
            new File(filesDir + (String) path).delete();
        }
        downloadedFiles.clear();
        callback.onComplete(name, success, errorMessage);
    }

    /**
     * Unpacks a downloaded package: protected map grids are decrypted, all others inflated.
     * The contained files are then written to the local sub folder.
     */
    boolean unpackFile(String id, File file) {
        File filesDir = context.getFilesDir();
        File unpackedFile = new File(filesDir + "/gpsorienteering/" + id + ".kof");
        downloadedFiles.add("/gpsorienteering/" + id + ".kof");

        if (kind == 4 && !isPrivate) {
            // The key is derived from the map grid id
            try (FileInputStream fis = new FileInputStream(file); FileOutputStream fos = new FileOutputStream(unpackedFile)) {
                SecretKeySpec keySpec = new SecretKeySpec((id + id).getBytes(), "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec);
                CipherInputStream cis = new CipherInputStream(fis, cipher);
                byte[] buffer = new byte[512];
                int read;
                while ((read = cis.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
                cis.close();
            } catch (Exception e) {
                errorMessage = context.getString(R.string.decryption_failed);
                return false;
            }
        } else {
            try (FileOutputStream fos = new FileOutputStream(unpackedFile); InflaterInputStream iis = new InflaterInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[512];
                int read;
                while ((read = iis.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
            } catch (IOException e) {
                errorMessage = e.getMessage();
                return false;
            }
        }

        try (FileInputStream is = new FileInputStream(unpackedFile)) {
            int count = Integer.parseInt(readNumber(is));
            PackedFileEntry[] entries = new PackedFileEntry[count];
            String title = "";

            // Header: name length, name and size of every packed file
            for (int n = 0; n < count; n++) {
                int nameLength = Integer.parseInt(readNumber(is));
                byte[] nameBytes = new byte[nameLength];
                for (int left = nameLength, read; left > 0; left -= read) {
                    if ((read = is.read(nameBytes, nameLength - left, left)) == -1)
                        throw new IOException(context.getString(R.string.parse_failed));
                }
                String entryName = new String(nameBytes, "UTF-8");
                title = entryName.substring(0, entryName.lastIndexOf('.'));
                long size = Long.parseLong(readNumber(is));
                entries[n] = new PackedFileEntry(this, entryName, size);
            }

            // Contents of the packed files
            for (int n = 0; n < count; n++) {
                String fileName = entries[n].name;
                String baseName = RaceUtils.stripExtension(fileName);
                String extension = fileName.substring(fileName.length() - 4);
                if (baseName.endsWith("punchonly")) {
                    fileName = baseName.substring(0, baseName.lastIndexOf("punchonly")) + ".gpx";
                }

                File target;
                if (kind == 12) {
                    if (!published && !isPrivate) {
                        target = new File(filesDir + localSubFolder + "/" + id + ".gpx");
                        title = id;
                    } else {
                        target = new File(filesDir + localSubFolder + "/" + fileName);
                    }
                } else if (kind == 8) {
                    if (!baseName.endsWith("(" + id + ")")) {
                        fileName = RaceUtils.gpxFileName(baseName, id);
                    }
                    target = new File(filesDir + localSubFolder + "/" + fileName);

                    // Remove other files of the same course
                    String[] courseFiles = new File(filesDir + "/gpsorienteering/courses").list(new SuffixFilter("gpx"));
                    if (courseFiles != null) {
                        for (int k = 0; k < courseFiles.length; k++) {
                            String courseFile = courseFiles[k];
                            if (extractId(courseFile).equals(id) && !courseFile.equals(fileName)) {
                                String path = "/gpsorienteering/courses/" + courseFile;
                                new File(filesDir, path).delete();
                            }
                        }
                    }
                } else {
                    target = new File(filesDir + localSubFolder + "/" + id + extension);
                }
                checkInsideFolder(new File(filesDir + localSubFolder), target);

                try (FileOutputStream out = new FileOutputStream(target)) {
                    int left = (int) entries[n].size;
                    byte[] buffer = new byte[1024];
                    int read;
                    for (; left > 0; left -= read) {
                        read = is.read(buffer, 0, Math.min(left, 1024));
                        if (read == -1)
                            throw new IOException(context.getString(R.string.parse_failed));
                        out.write(buffer, 0, read);
                    }
                }

                if (kind == 4 && extension.equals(".xml") && !baseName.equals(id)) {
                    MapCalibration info = new MapCalibration(context);
                    info.loadFile(id);
                    if (info.getMapName().equals("")) {
                        info.setMapName(title);
                        String infoFile = info.getUser();
                        info.save(infoFile, false);
                    }
                }
            }

            if (!isPrivate) {
                SharedFilesStore history = new SharedFilesStore(context);
                history.addFile(kind, published, id, title, courseName);
                history.save(context);
            }
            errorMessage = title;
            return true;
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return false;
        }
    }

    // Makes sure that a file taken from a package ends up inside the given folder
    private void checkInsideFolder(File folder, File target) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name in package: " + target.getName());
        }
    }

    private String readNumber(FileInputStream is) {
        int c = 0;
        String number = "0";
        try {
            c = is.read();
            while (c != -1) {
                char ch = (char)c;
                if (ch == ':') {
                    c = -1;
                } else {
                    number += String.valueOf(ch);
                    c = is.read();
                }
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
        } catch (NullPointerException e) {
            errorMessage = context.getString(R.string.parse_failed) + " (readNumber)";
        }
        return number;
    }
}
