/*
 * Downloads a video from the intent's "url" extra to external storage and plays it with playback
 * controls. onCreate starts LoadvedioTask only when external storage is mounted. The task shows a
 * progress dialog, calls downloadVideo off the main thread, then either plays the saved file or
 * shows a toast and closes. onDestroy cancels a download that is still running.
 */
package com.lanvovo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DialogVideo extends Activity {
VideoView mVideoView;
MediaController mdcon;
private ProgressDialog pd;
AsyncTask<String, Void, File> downloadvideotask;

/**
 * Connect timeout in milliseconds; the read timeout below applies to each blocking read of the
 * response body.
 */
private final  int TIMEOUT_CONNECTION = 5000;//5sec
private final  int TIMEOUT_SOCKET = 30000;//30sec



    
    /** Called when the activity is first created. */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_layout);
         
        
        String url=getIntent().getStringExtra("url");
        if(isSdPresent()){
        mdcon=new MediaController(this);
        
        mVideoView = (VideoView) findViewById(R.id.video);
        
        downloadvideotask = new LoadvedioTask().execute(url);
     }
    else
    {
        // Without mounted storage nothing is downloaded, and the activity stays open on its empty
        // layout.
        Toast.makeText(getApplicationContext(), "Please Insert SD card", Toast.LENGTH_SHORT).show();
    
    }
  }
  File downloadVideo(final String  imageURL)
  {
      try {
          
         
          URL url = new URL(imageURL);
          URLConnection ucon= url.openConnection();
              
          ucon.setReadTimeout(TIMEOUT_SOCKET);
          ucon.setConnectTimeout(TIMEOUT_CONNECTION);
          
          InputStream is = ucon.getInputStream();
          BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
          
          String PATH =Environment.getExternalStorageDirectory() +"/lanvovo-videos/";
          File outputdir= new File(PATH);
          if (!outputdir.exists()) {
              outputdir.mkdirs();
          }
        
          // The file name is the text after the last slash, so a URL ending in /media/clip.mp4
          // saves as clip.mp4 and downloads into clip.mp4.part first.
          String myurl=imageURL.substring(imageURL.lastIndexOf("/")+1);
          File outputFile=new File(outputdir, myurl);
          // An existing file is returned without reading the response, so repeat views skip the
          // transfer, although the connection above is still opened first.
          if (outputFile.exists()) {
             return outputFile;
          }
          
          // Bytes go to a temporary file first, so only a finished download carries the final name.
          File partFile = new File(outputdir, myurl + ".part");
          FileOutputStream outStream = new FileOutputStream(partFile);
          byte[] buff = new byte[5 * 1024];

          //Read bytes (and store them) until there is nothing more to read(-1)
          int len;
          while ((len = inStream.read(buff)) != -1){ outStream.write(buff, 0, len);}

          //clean up
          outStream.flush();
          outStream.close();
          inStream.close();
          // A failed rename returns null, which onPostExecute treats like any failed download.
          if (!partFile.renameTo(outputFile)) {
             return null;
          }
            
          return outputFile;
          
          
      } catch (MalformedURLException e1) { e1.printStackTrace(); }
      catch (FileNotFoundException e2) { e2.printStackTrace(); }
      catch (IOException e) {e.printStackTrace();}
      
    
  // Reached after any URL, file or I/O error; the caller then shows a toast and finishes.
  return null;
  }
  
  private class LoadvedioTask extends AsyncTask<String, Void, File> {

      @Override
      protected void onPreExecute() {
          if ( pd!=null ) pd.dismiss();
          pd = null;
          pd = new ProgressDialog(DialogVideo.this);
          pd.setMessage( "Downloading ..." );
          pd.show();
       }
      
      @Override
      protected File doInBackground(String... params) {
           File file=downloadVideo(params[0]);
           return file;
      }

      @Override
      protected void onPostExecute(File res) {
          if(pd != null) pd.dismiss();
          if(res !=null)
          {
              // mVideoView and mdcon were set in onCreate before this task started, so both exist
              // here.
              mVideoView.setVideoPath(res.getAbsolutePath());
              mVideoView.setMediaController(mdcon);
              mVideoView.requestFocus();
              mVideoView.setZOrderOnTop(true);
              mVideoView.start();
          }
              else
              {
                  Toast.makeText(getApplicationContext(), R.string.app_name, Toast.LENGTH_SHORT).show();
                  finish();
              }
         }
      
  }
  
  public static boolean isSdPresent() {
      return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
  }
  
  @Override 
  protected void onDestroy() { 
    super.onDestroy(); 
    if (downloadvideotask != null && downloadvideotask.getStatus() == AsyncTask.Status.RUNNING) downloadvideotask.cancel(true); 
  }
  
  }
