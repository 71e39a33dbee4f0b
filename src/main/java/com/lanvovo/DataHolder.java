/*
 * Keeps app-wide values in static fields behind instance getters and setters, so every DataHolder
 * instance reads and writes the same shared slots. Until they are set, the Facebook object,
 * credentials, map and bitmap list are null and both ints are 0; only myList starts as an empty
 * list.
 */
package com.lanvovo;

import android.graphics.Bitmap;

import com.amazonaws.auth.BasicAWSCredentials;
import com.lanvovo.facebook.Facebook;

import java.util.ArrayList;
import java.util.HashMap;

public class DataHolder
{
    private static Facebook objFacebook=null;
    public  static BasicAWSCredentials credentials=null;
    public  static HashMap<String, String> map=null;
    public  static ArrayList<HashMap<String, String>> myList= new  ArrayList<HashMap<String, String>>();
    public  static ArrayList<Bitmap> weak=null;
    public  static int activityPostion;
    public  static int activityPage;
    
    public void setFaceBookObject(Facebook res){ objFacebook=res; }
    public Facebook getFaceBookObject() { return objFacebook; }
    
    public void setBasicCredientails(BasicAWSCredentials _credentials){ credentials=_credentials; }
    public BasicAWSCredentials getBasicCredentails() { return credentials; }
   
    public void setHashMapOfStrings(HashMap<String, String> _map){ map=_map; }
    public HashMap<String, String> getHashMapOfStrings() { return map; }
    
    /**
     * Replaces the list reference itself, so callers holding the old list keep it and see no later
     * changes.
     */
    public void setMyList(ArrayList<HashMap<String, String>> _map){ myList=_map; }
    public ArrayList<HashMap<String, String>> getMyList() { return myList; }
    
    public void setArrayListOfBitmap(ArrayList<Bitmap> _map){ weak=_map; }
    public ArrayList<Bitmap> getArrayListOfBitmap() { return weak; } 
  
    public void setActivityPostion(int _map){ activityPostion=_map; }
    public int getActivityPostion() { return activityPostion; }
    
    public void setActivityPage(int _map){ activityPage=_map; }
    public int getActivityPage() { return activityPage; }
    
}
