/*
 * Packs a map, course or result into one archive, compresses or encrypts it, and uploads it to
 * Firebase Storage. On success it records the resource under the user's resources in the Realtime
 * Database. upload derives the remote path and file name from the mode and asks Storage for the
 * target's download URL, handing the answer to separate listeners. prepareUpload picks the local
 * files, and uploadFiles runs UploadRunnable on a new thread. Temporary files are listed in
 * createdFiles and deleted by completeUpload, which reports to the callback through finishUpload.
 */
package se.branefen.gpsorienteringrun;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseReference;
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
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class ResourceUploader {

    String resourceType  = "";
    String remoteFolder  = "";
    /**
     * This Storage folder ends in "/" and is joined with fileName; for example, a private course
     * with userId "u1" and id "AB12" gives "privatecourses/u1/AB12.koc".
     */
    private String remotePath     = "";
    boolean isPrivate    = false;
    private String fileName       = "";
    String id            = "";
    String title         = "";
    int    mode;
    String name;
    /**
     * Holds paths, relative to getFilesDir, of the files this run created; completeUpload and
     * finishUpload delete them and clear the list.
     */
    Vector createdFiles  = new Vector( );
    private StorageReference storageRef;
    /**
     * These fields stay "undefined" until upload fills them; completeUpload writes itemName under
     * users/<userId>/resources/<remoteCategory>/<id>.
     */
    String userId         = "undefined";
    String itemName       = "undefined";
    private String remoteCategory = "undefined";
    boolean alreadyOnServer = false;
    Context context        = null;
    private UploadCallback callback = null;

    /**
     * Archive layout: the file count and ':', then for each file its UTF-8 name length, its name
     * and its byte size, each number followed by ':', then all contents in list order. For
     * example, "a.xml" of 100 bytes and "b.png" of 2000 bytes give "2:5:a.xml100:5:b.png2000:"
     * followed by 2100 bytes.
     */
    final void writeArchiveAndUpload( String[] fileList ) {
        FileOutputStream fos = null;
        try {
            // Write archive file combining all resource files
            String koFilename = id + ".kof";
            File dir = context.getFilesDir();
            File targetFile = new File( dir + "/gpsorienteering/" + koFilename );
            createdFiles.add( "/gpsorienteering/" + koFilename );
            fos = new FileOutputStream(targetFile);
            fos.write( (Integer.toString(fileList.length)+":").getBytes("UTF-8") );
            for (String file : fileList) {
                File inputFile = new File(dir + remoteFolder + "/" + file);
                // replaceFirst takes a regex, so the dot matches any character: "runpunchonly.gpx"
                // becomes "run.gpx".
                String name = file.replaceFirst("punchonly.", ".");
                // Map entries are renamed to the map name plus their last four characters, so
                // "ab12.xml" with the name "Forest" becomes "Forest.xml"; names need at least four
                // characters.
                if (mode == 4)
                    name = this.name + name.substring( name.length()-4 );
                byte[] bytesName = name.getBytes("UTF-8");
                fos.write((Integer.toString(bytesName.length) + ":").getBytes("UTF-8"));
                fos.write(bytesName);
                // The size comes from the file on disk; a missing file gives 0 here and is caught
                // in the second loop.
                fos.write( (Long.toString(inputFile.length()) + ":").getBytes("UTF-8") );
            }
            try {
                for (String file : fileList) {
                    File inputFile = new File(dir + remoteFolder + "/" + file);
                    if (inputFile.exists()) {
                        FileInputStream fis = new FileInputStream(inputFile);
                        copyStream(fis, fos);
                    } else {
                        if (isPrivate) {
                            SharedFilesStore sharedFiles = new SharedFilesStore( context );
                            sharedFiles.removePrivateItem(id);
                            sharedFiles.save(context);
                        }
                        completeUpload( context.getString( R.string.file_not_found ) );
                        return;
                    }
                }
            } catch( Exception ex ) {
                completeUpload( context.getString( R.string.create_file_failed ) );
                return;
            }
            fos.close();
            // Compress or encrypt the kof file into the upload file
            File targetFileCompressed = new File( dir + "/gpsorienteering/" + fileName );
            createdFiles.add( "/gpsorienteering/" + fileName );
            FileInputStream fis = new FileInputStream( targetFile );
            // Public maps (mode 4, not private) are AES-encrypted, and every other case is
            // deflated in 512-byte chunks; finish writes the last compressed data before close.
            if ((mode != 4) || isPrivate) {
                fos = new FileOutputStream(targetFileCompressed );
                DeflaterOutputStream dos = new DeflaterOutputStream(fos);
                byte[] buffer = new byte[512];
                int length;
                while ((length = fis.read(buffer)) != -1) {
                    dos.write(buffer, 0, length);
                }
                dos.finish();
                dos.close();
                fis.close();
            } else {
                // Encrypt file
                try {
                    // The key is the id's bytes repeated twice. cipher.init accepts only 16, 24 or
                    // 32 byte keys, so the id must be 8, 12 or 16 bytes long, otherwise
                    // encryption_failed is reported.
                    byte[] keyBytes = (id + id).getBytes();
                    SecretKeySpec secretKey = new SecretKeySpec( keyBytes, "AES" );
                    Cipher cipher = Cipher.getInstance( "AES/ECB/PKCS5Padding" );
                    cipher.init( Cipher.ENCRYPT_MODE, secretKey );
                    FileOutputStream encryptedStream = new FileOutputStream( targetFileCompressed );
                    CipherOutputStream cos = new CipherOutputStream( encryptedStream, cipher );
                    byte[] buffer = new byte[512];
                    int length;
                    while( ( length = fis.read( buffer ) ) != -1 ) {
                        cos.write( buffer, 0, length );
                    }
                    cos.close( );
                    fis.close( );
                } catch( Exception ex ) {
                    completeUpload( context.getString( R.string.encryption_failed ) );
                    return;
                }
            }
            // Upload to Firebase
            Uri file = Uri.fromFile(targetFileCompressed);
            // The Storage path is remotePath plus fileName; both handlers receive this uploader to
            // act on the Storage result.
            UploadTask uploadTask = storageRef.child(remotePath + fileName).putFile(file);
            uploadTask.addOnFailureListener(new ResultUploadFailureHandler(this));
            uploadTask.addOnSuccessListener( new ResultUploadSuccessHandler(this));
        } catch( SocketException ex ) {
            completeUpload(ex.getMessage());
        } catch( UnknownHostException ex ) {
            completeUpload(ex.getMessage());
        } catch( IOException ex ) {
            completeUpload(ex.getMessage());
        } finally {
            // Also closes the archive stream after the early returns and exceptions above
            try { if( fos != null ) fos.close( ); } catch( IOException ex ) { }
        }
    }

    /**
     * When nobody is signed in or the server is unreachable, it returns after a Toast without
     * calling the callback. Otherwise it sets the paths and category from mode (4 map, 8 course,
     * 12 result) and checks the target with getDownloadUrl.
     */
    public void upload( Context context, UploadCallback callback, boolean isPrivate, int mode, String name, String id, String title ) {
        this.context = context;
        this.callback = callback;
        FirebaseAuth auth = FirebaseAuth.getInstance( );
        FirebaseUser user = auth.getCurrentUser();
        if( user == null ) {
            Toast.makeText( this.context, this.context.getString( R.string.user_not_logged_in ), Toast.LENGTH_SHORT ).show( );
            return;
        }
        userId = user.getUid( );
        if( !NetworkUtils.isServerAvailable( ) ) {
            Toast.makeText( this.context, this.context.getString( R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT ).show( );
            return;
        }
        this.isPrivate = isPrivate;
        this.mode = mode;
        this.name = name;
        this.id = id;
        storageRef = FirebaseStorage.getInstance().getReference();
        switch( this.mode ) {
            case 4:
                resourceType = "map";
                itemName = this.name;
                remoteFolder = "/gpsorienteering/mapids";
                if( this.isPrivate ) {
                    remotePath = "privatemaps/" + userId + "/";
                    remoteCategory = "private_maps";
                    fileName = id + ".koc";
                } else {
                    remotePath = "protectedmaps/";
                    remoteCategory = "published_maps";
                    fileName = RaceUtils.unpackPairs( id ) + ".koe";
                }
                break;
            case 8:
                resourceType = "course";
                itemName = this.name;
                remoteFolder = "/gpsorienteering/courses";
                if( this.isPrivate ) {
                    remotePath = "privatecourses/" + userId + "/";
                    remoteCategory = "private_courses";
                } else {
                    remotePath = "protectedcourses/";
                    remoteCategory = "published_courses";
                }
                fileName = id + ".koc";

                break;
            case 12:
                resourceType = "result";  // Course completion
                // Only results use title, and it names a subfolder: a public title "Spring" with
                // id "AB12" gives "protectedresult/Spring/AB12.koc".
                this.title = title;
                itemName = this.title;
                remoteFolder = "/gpsorienteering/result";
                if( this.isPrivate ) {
                    remotePath = "privateresult/" + userId + "/" + this.title + "/";
                    remoteCategory = "private_results";
                } else {
                    remotePath = "protectedresult/" + this.title + "/";
                    remoteCategory = "published_results";
                }
                fileName = id + ".koc";
                break;
        }
        // The list starts empty here, so only files this run creates are deleted when it
        // completes.
        createdFiles.clear( );
        // getDownloadUrl succeeds only if an object exists at the path; UploadSuccessListener and
        // UploadFailureListener take over from here, each holding this uploader.
        storageRef.child( remotePath + fileName ).getDownloadUrl( ).addOnSuccessListener( new UploadSuccessListener(this) ).addOnFailureListener( new UploadFailureListener(this) );
    }

    // Collects the local files of the resource and starts the upload
    static void prepareUpload( ResourceUploader uploader ) {
        // File names are relative to remoteFolder: mode 4 sends "<id>.xml" and the map image found
        // by MapImageFilter, mode 8 sends "<name>(<id>).gpx", and mode 12 sends "<name>.gpx".
        switch( uploader.mode ) {
            case 4:
                String mapFile = new MapImageFilter( uploader.id ).findMapFile( uploader.context );
                uploader.uploadFiles( new String[ ] { uploader.id + ".xml", mapFile } );
                break;
            case 8:
                uploader.uploadFiles( new String[ ] { uploader.name + "(" + uploader.id + ").gpx" } );
                break;
            case 12:
                // Only when remoteFolder is "/gpsorienteering" is the source GPX added to
                // createdFiles, so it is deleted together with the temporary files.
                if( uploader.remoteFolder.equals( "/gpsorienteering" ) )
                    uploader.createdFiles.add( uploader.remoteFolder + "/" + uploader.name + ".gpx" );
                uploader.uploadFiles( new String[ ] { uploader.name + ".gpx" } );
                break;
        }
    }

    /**
     * An empty id ends the attempt with not_upload_old_file; otherwise UploadRunnable gets the
     * file list on a new thread.
     */
    private void uploadFiles( String[] fileList ) {
        if( id.equals( "" ) ) {
            completeUpload( context.getString( R.string.not_upload_old_file ) );
            return;
        }
        Runnable runnable = new UploadRunnable(this, fileList);
        new Thread( runnable ).start( );
    }

    private void finishUpload( boolean result, String message ) {
        File dir = context.getFilesDir( );
        for( Object item : createdFiles ) {
            String koFilePath = dir + (String)item;
            File koFile = new File( koFilePath );
            koFile.delete( );
        }
        createdFiles.clear( );
        callback.onUploadDone(id, result, message);
    }

    /**
     * A non-null message is a failure and goes straight to finishUpload; null is the success path,
     * which first records the resource in the database.
     */
    void completeUpload( String message ) {
        // Remove local files
        File dir = context.getFilesDir( );
        for( Object item : createdFiles ) {
            String koFilePath = dir + (String)item;
            File koFile = new File( koFilePath );
            koFile.delete( );
        }
        createdFiles.clear( );
        if( message != null )
            finishUpload( false, message );
        else {
            // Write into user list of uploaded resources
            DatabaseReference rootRef = FirebaseDatabase.getInstance("https://realtime-db.example/").getReference();
            rootRef.child("users").child(userId).child("resources").child(remoteCategory).child(id).setValue(itemName);
            if (remoteCategory.equals("published_courses")) {
                rootRef.child("users").child(userId).child("resources").child("downloaded_courses").child(id).setValue(itemName);
            }
            if (remoteCategory.equals("published_maps")) {
                // For a published map, the calibration's source, if it has one, is stored under
                // downloaded_3rd_maps, keyed by the calibration's map id.
                MapCalibration calibration = new MapCalibration(context);
                calibration.loadFile(id);
                if (!calibration.getSource().equals("")) {
                    rootRef.child("users").child(userId).child("resources").child("downloaded_3rd_maps").child(calibration.getMapId()).setValue(calibration.getSource());
                }
            }
            finishUpload(true, null);
        }
    }

    /**
     * Copies in 1 KB chunks and closes only the input; the output stays open because every file is
     * appended to the same archive stream.
     */
    private void copyStream( FileInputStream fis, FileOutputStream fos ) throws IOException {
        byte[ ] buffer = new byte[ 1024 ];
        int length;
        try {
            while( ( length = fis.read( buffer ) ) != -1 ) {
                fos.write( buffer, 0, length );
            }
        } finally {
            fis.close( );
        }
    }

}
