/*
 * Holds one media item, built either empty for a caller to fill its public fields or from a local
 * file path decoded into a bitmap, and can write that bitmap out as a full-quality JPEG.
 * getFullPath and saveImageInAppFolder both work from fileName, so they need it to be set first.
 */
package it.solvenor.madcommercemobile.madimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class MadImage {
    public URL remoteUrl;
    public Bitmap image;
    public String fileName;
    public int mediaId;
    public Boolean isVideo=false;
    private Context context;

    public MadImage(Context context){
        this.context = context;
    }

    /**
     * If no file exists at filePath, image and fileName both stay null.
     */
    public MadImage(Context context, String filePath){
        this.context = context;
        File imgFile = new  File(filePath);

        if(imgFile.exists()) {
            image = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            fileName = imgFile.getAbsolutePath();
        }
    }

    /**
     * Returns null when fileName has no URL scheme, because the MalformedURLException is
     * swallowed; a bare absolute path like the one the file constructor stores has no scheme.
     */
    public URL getFullPath(){
        URL url=null;
        try {
            url = new URL(fileName);
        } catch (MalformedURLException e) {
        }
        return url;
    }

    public void saveImageInAppFolder(){
        File imgFolder = new File(context.getFilesDir(), "McM");
        imgFolder.mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Requires image to be non-null; quality 100 gives the least lossy JPEG, and it is
        // buffered in memory before any file is touched.
        image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        // The target is an McM folder under the external storage root, with fileName appended as a
        // relative name.
        File f = new File(Environment.getExternalStorageDirectory()
                + File.separator + "McM" + File.separator + fileName);
        try {
            // Creating the parent folders first lets createNewFile succeed when McM does not exist
            // yet.
            f.getParentFile().mkdirs();
            f.createNewFile();

            //write the bytes in file
            FileOutputStream fo = new FileOutputStream(f);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
        } catch (IOException e) {
            // A failed write is only reported on stderr, so callers get no signal.
            System.err.println("File save error :" + fileName +"complete path: " + f.getAbsolutePath());
        }

    }
}
