/*
 * Runs a logo job against a remote API and mirrors its progress into a locally stored project
 * JSON. A start call builds the project with a transparent logo row, a white-background row and
 * optional mockup rows, saves it, uploads any reference image, posts a generate request, then
 * polls with complete until the logo file is written. Each mockup then repeats the upload, post
 * and poll cycle with the finished logo as its reference. Every state change goes through save,
 * and the listener's stopped flag is checked between steps so waiting can end while the server
 * request stays resumable.
 */
package com.calroro.logomaker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeGeneration {
  /**
   * changed receives a snapshot plus a user-facing message; stopped is polled between steps and on
   * each status poll, and a true result makes the current method return early instead of throwing.
   */
  interface Listener { void changed(JSONObject project, String message); boolean stopped(); }
  /**
   * owner is passed with every LocalProjects call, so projects and their asset files are stored
   * per owner.
   */
  final NativeApi api; final LocalProjects local; final String owner; final Listener listener;
  NativeGeneration(NativeApi api, LocalProjects local, String owner, Listener listener){this.api=api;this.local=local;this.owner=owner;this.listener=listener;}
  /**
   * Produces a 32-character hex string; the same value serves as project id, output id and server
   * request_id.
   */
  static String id(){ return UUID.randomUUID().toString().replace("-",""); }
  /**
   * Takes alternating key/value pairs, so an odd argument count or a non-String key throws;
   * org.json drops a key whose value is null, so a null parentId leaves revision_of absent.
   */
  static JSONObject object(Object...v) throws JSONException {JSONObject o=new JSONObject(); for(int i=0;i<v.length;i+=2) o.put((String)v[i], v[i+1]); return o;}

  JSONObject start(JSONObject brief, JSONObject account, JSONObject pricing, byte[] reference, int mockups) throws Exception {
    return start(brief, account, pricing, reference, mockups, null);
  }
  JSONObject start(JSONObject brief, JSONObject account, JSONObject pricing, byte[] reference, int mockups, byte[] scene) throws Exception {
    return startWithTool(brief, account, pricing, reference, mockups, "maker", null, scene);
  }
  JSONObject startRevision(JSONObject brief, JSONObject account, JSONObject pricing, byte[] composite, String parentId) throws Exception {
    return startWithTool(brief, account, pricing, composite, 0, "redesign", parentId, null);
  }
  /**
   * logoId is both the project id and the request_id of output 0, so a status poll for the logo
   * also identifies the bundle.
   */
  private JSONObject startWithTool(JSONObject brief, JSONObject account, JSONObject pricing, byte[] reference, int mockups, String tool, String parentId, byte[] scene) throws Exception {
    String logoId=id(); JSONArray outputs=new JSONArray();
    outputs.put(object("id",logoId,"kind","transparent","label","Transparent","state","pending","request_id",logoId));
    // The white row gets no request_id because complete composes it on the device when output 0
    // finishes; resume therefore never polls it.
    outputs.put(object("id",id(),"kind","white","label","White background","state","pending"));
    // Mockup rows start as not_started with no request_id, so resume skips any that never got a
    // request.
    for(int i=0;i<mockups;i++) outputs.put(object("id",id(),"kind","mockup","label","Mockup "+(i+1),"state","not_started"));
    JSONObject project=object("id",logoId,"name",brief.optString("brand").trim().isEmpty()?"Untitled logo":brief.optString("brand"),"created",System.currentTimeMillis(),"brief",brief,"outputs",outputs,"status","processing","tool",tool,"revision_of",parentId);
    // Saving before any network call leaves a pending record on the device even if the upload or
    // post below fails.
    save(project,"Preparing your logo…");
    JSONArray refs=new JSONArray(); if(reference!=null) refs.put(upload(reference));
    // mockup_instructions is stripped because it only applies to the mockup requests built later.
    JSONObject request=new JSONObject(brief.toString()); request.remove("mockup_instructions"); request.put("action","generate").put("tool",tool).put("request_id",logoId).put("bundle_id",logoId).put("reference_asset_ids",refs)
      .put("quote_revision",pricing.optJSONObject("credit_schedule")!=null?pricing.getJSONObject("credit_schedule").optString("revision","legacy"):"legacy")
      .put("max_credits",quote(account,pricing,tool,brief.optString("quality","medium"),refs.length()));
    // Trials are requested only for the maker tool, and only when credits are not unlimited.
    if(tool.equals("maker") && account.optInt("trial_generations_remaining")>0 && !account.optBoolean("unlimited_credits")) request.put("trial_requested",true);
    // The project is saved before rethrowing, so the caller sees the error while the stored rows
    // still carry request_ids for a later status check.
    try{api.post("/ai-logo-api.php",request);}catch(Exception e){save(project,"Request saved. Check its status before trying another generation.");throw e;}
    // If waiting was stopped, the project is returned still marked processing and output 0 may
    // have no file yet.
    complete(project,0); if(listener.stopped())return project;
    // Output 0's file name is set by complete; it is read back from local storage so the mockups
    // use exactly the saved image.
    byte[] logoBytes=read(local.asset(owner,logoId,outputs.getJSONObject(0).getString("file")));
    String logoReference=null, sceneReference=null;
    for(int i=0;i<mockups&&!listener.stopped();i++){
      // The logo and scene are each uploaded once, on the first mockup, and the asset ids are
      // reused for every later mockup.
      if(logoReference==null) logoReference=upload(logoBytes);
      if(scene!=null&&sceneReference==null) sceneReference=uploadScene(scene);
      // Index i+2 skips the logo and white rows; the row's own id becomes its request_id, and that
      // key is what later lets resume poll it.
      JSONObject row=outputs.getJSONObject(i+2); String reqId=row.getString("id"); row.put("request_id",reqId).put("state","pending");
      save(project,"Creating mockup "+(i+1)+" of "+mockups+"…");
      JSONArray mockupRefs=new JSONArray().put(logoReference); if(sceneReference!=null)mockupRefs.put(sceneReference);
      JSONObject mockupRequest=new JSONObject(brief.toString()); mockupRequest.put("mockup_scene_reference",sceneReference!=null).put("action","generate").put("tool","mockup").put("size","1536x864").put("request_id",reqId).put("bundle_id",logoId).put("logo_project_id",logoId).put("reference_asset_ids",mockupRefs).put("standard_version",pricing.optJSONObject("mockup_standard")!=null?pricing.getJSONObject("mockup_standard").optString("version","none"):"none").put("max_credits",quote(account,pricing,"mockup",brief.optString("quality","medium"),mockupRefs.length()));
      mockupRequest.put("instructions",mockupInstructions(brief,i+1,mockups,sceneReference!=null));
      // A mockup failure stops the loop, but rows completed before it keep their files.
      try{api.post("/ai-logo-api.php",mockupRequest);complete(project,i+2);}catch(Exception e){row.put("error",e.getMessage());save(project,"Logo saved. A mockup needs a status check: "+e.getMessage());throw e;}
    }
    // pending rather than completed marks that a request may still be running on the server.
    project.put("status",listener.stopped()?"pending":"completed");
    save(project,listener.stopped()?"Stopped waiting. Your request may still finish; check its status.":"Your logo is ready. Saved only on this device.");
    return project;
  }
  /**
   * Builds the prompt for one mockup, inserting the scene sentence only when a second reference
   * image is sent.
   */
  static String mockupInstructions(JSONObject brief,int index,int total,boolean scene){
    String text="Apply the exact source logo without redesigning its wording, proportions or colors. "+
      (scene?"The second image guides only the scene, object, materials, colors and lighting; remove its existing branding and replace it with the first image logo. ":"")+
      "Custom mockup direction: "+brief.optString("mockup_instructions")+". Distinct composition "+index+" of "+total+
      ". Original brand context: "+brief.optString("instructions");
    // Drops one whole code point at a time until the UTF-8 encoding fits in 2400 bytes;
    // offsetByCodePoints keeps a surrogate pair together, so a trailing emoji loses both halves at
    // once.
    while(text.getBytes(StandardCharsets.UTF_8).length>2400)
      text=text.substring(0,text.offsetByCodePoints(text.length(),-1));
    return text;
  }
  /**
   * Polls every row that has a request_id but is not completed, in order; a failed or uncertain
   * row throws and ends the pass, leaving the rows after it untouched.
   */
  void resume(JSONObject project) throws Exception {
    JSONArray outputs=project.getJSONArray("outputs");
    for(int i=0;i<outputs.length();i++){
      JSONObject output=outputs.getJSONObject(i);
      if(output.has("request_id") && !output.optString("state").equals("completed")){
        complete(project,i); if(listener.stopped())return;
      }
    }
    project.put("status","completed");
    save(project,"Saved outputs restored. Mockups that never started require a new explicit request.");
  }
  void addMockups(JSONObject project, JSONObject account, JSONObject pricing, int count, String mockup) throws Exception { addMockups(project,account,pricing,count,mockup,null,project.getJSONObject("brief").optString("mockup_instructions")); }
  void addMockups(JSONObject project, JSONObject account, JSONObject pricing, int count, String mockup, byte[] scene, String direction) throws Exception {
    // The copied brief carries the new mockup style and direction for the requests; the direction
    // is also written into the stored brief, so the next save persists it.
    JSONObject brief=new JSONObject(project.getJSONObject("brief").toString()); brief.put("mockup",mockup).put("mockup_instructions",direction); project.getJSONObject("brief").put("mockup_instructions",direction); JSONArray outputs=project.getJSONArray("outputs"); JSONObject logo=outputs.getJSONObject(0); if(!logo.has("file"))throw new IOException("The original logo must finish first.");
    // The logo and optional scene are uploaded once and shared by every mockup in this batch.
    String logoReference=upload(read(local.asset(owner,project.getString("id"),logo.getString("file")))); String sceneReference=scene==null?null:uploadScene(scene);
    JSONArray refs=new JSONArray().put(logoReference);if(sceneReference!=null)refs.put(sceneReference);
    for(int i=0;i<count;i++){
      if(listener.stopped())return;
      // The label is computed before the row is added: with two base rows and three mockups,
      // length 5 gives "Mockup 4", and the new row ends up at length minus one.
      String id=id(); outputs.put(object("id",id,"kind","mockup","label","Mockup "+(outputs.length()-1),"state","pending","request_id",id));
      save(project,"Creating an additional mockup…"); JSONObject fresh=new JSONObject(brief.toString());
      // Unlike start, this requires pricing to contain mockup_standard; getJSONObject throws when
      // it is absent. The composition index counts within this batch only.
      fresh.put("action","generate").put("tool","mockup").put("size","1536x864").put("request_id",id).put("bundle_id",project.getString("id")).put("logo_project_id",project.getString("id")).put("reference_asset_ids",refs).put("mockup_scene_reference",sceneReference!=null).put("instructions",mockupInstructions(brief,i+1,count,sceneReference!=null)).put("standard_version",pricing.getJSONObject("mockup_standard").optString("version","none")).put("max_credits",quote(account,pricing,"mockup",brief.optString("quality","medium"),refs.length()));
      // There is no catch here, so a failed post or poll leaves the new row pending, with its
      // request_id, for resume.
      api.post("/ai-logo-api.php",fresh);complete(project,outputs.length()-1);
    }
    save(project,"Additional mockups saved with your original logo.");
  }
  /**
   * Waits for one output's server request and stores the finished image under the project's asset
   * folder.
   */
  void complete(JSONObject project,int index) throws Exception {
    JSONObject output=project.getJSONArray("outputs").getJSONObject(index); String id=output.getString("request_id");
    // At most 100 polls with a 3-second sleep, which is about five minutes plus request time
    // before the still-processing error.
    for(int i=0;i<100;i++){
      if(listener.stopped())return; JSONObject p=api.get("/ai-logo-api.php?action=status&id="+id).getJSONObject("project"); String status=p.getString("status");
      // A bounds-only decode rejects undecodable data (width or height below 1) and images over
      // 20,000,000 pixels; the long multiply prevents overflow, since 50000×50000 would wrap as an
      // int. Mockups are stored as .jpg and all other outputs as .png.
      if("completed".equals(status)){byte[] bytes=api.asset(id); BitmapFactory.Options o=new BitmapFactory.Options(); o.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(bytes,0,bytes.length,o); if(o.outWidth<1||o.outHeight<1||(long)o.outWidth*o.outHeight>20000000L)throw new IOException("The output exceeds the supported image size.");String file=output.getString("id")+("mockup".equals(output.getString("kind"))?".jpg":".png"); LocalProjects.write(local.asset(owner,project.getString("id"),file),bytes);output.put("file",file).put("width",o.outWidth).put("height",o.outHeight).put("state","completed").remove("error");
        // For the logo only, the transparent image is drawn over solid white and written as a PNG
        // named after output 1's id, filling the white row without a server request.
        if(index==0){Bitmap source=BitmapFactory.decodeByteArray(bytes,0,bytes.length);Bitmap white=Bitmap.createBitmap(source.getWidth(),source.getHeight(),Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(white);canvas.drawColor(Color.WHITE);canvas.drawBitmap(source,0,0,null);JSONObject whiteOutput=project.getJSONArray("outputs").getJSONObject(1);File whiteFile=local.asset(owner,project.getString("id"),whiteOutput.getString("id")+".png");try(OutputStream stream=new FileOutputStream(whiteFile)){white.compress(Bitmap.CompressFormat.PNG,100,stream);}source.recycle();white.recycle();whiteOutput.put("file",whiteFile.getName()).put("width",o.outWidth).put("height",o.outHeight).put("state","completed");}
        save(project,index==0?"Logo ready. White preview composed on your device.":output.getString("label")+" is ready.");
        // Acknowledges the local copy with a lowercase SHA-256 hex digest; b&255 keeps negative
        // bytes from sign-extending. If the acknowledgement fails, cleanup_pending is stored
        // without notifying the listener.
        try{StringBuilder h=new StringBuilder();for(byte b:MessageDigest.getInstance("SHA-256").digest(bytes))h.append(String.format(Locale.US,"%02x",b&255));api.post("/ai-logo-api.php",object("action","ack_local","id",id,"sha256",h.toString()));}catch(Exception e){output.put("cleanup_pending",true);local.put(owner,project);}
        // Any status other than completed, failed or uncertain is treated as still running.
        return;} if("failed".equals(status)||"uncertain".equals(status)){output.put("state",status).put("error",p.optString("error","Request needs reconciliation."));save(project,output.getString("error"));throw new IOException(output.getString("error"));} Thread.sleep(3000);
    }
    throw new IOException("Still processing. This request is saved; check its status without generating again.");
  }

  /**
   * Applies the EXIF orientation from the original bytes to an already decoded bitmap; the normal
   * or an unknown value, and any read error, return the input unchanged.
   */
  static Bitmap orientReference(Bitmap bitmap, byte[] original) {
    try {
      int orientation=new ExifInterface(new ByteArrayInputStream(original)).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL); Matrix matrix=new Matrix();
      // Flip and transpose cases combine a rotation with a horizontal mirror via postScale(-1,1).
      switch(orientation){case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:matrix.setScale(-1,1);break;case ExifInterface.ORIENTATION_ROTATE_180:matrix.setRotate(180);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:matrix.setRotate(180);matrix.postScale(-1,1);break;case ExifInterface.ORIENTATION_TRANSPOSE:matrix.setRotate(90);matrix.postScale(-1,1);break;case ExifInterface.ORIENTATION_ROTATE_90:matrix.setRotate(90);break;case ExifInterface.ORIENTATION_TRANSVERSE:matrix.setRotate(-90);matrix.postScale(-1,1);break;case ExifInterface.ORIENTATION_ROTATE_270:matrix.setRotate(-90);break;default:return bitmap;}
      // The input is recycled only when createBitmap returned a new bitmap, so the caller never
      // holds a recycled one.
      Bitmap rotated=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true); if(rotated!=bitmap)bitmap.recycle(); return rotated;
    } catch(IOException|RuntimeException ignored){return bitmap;}
  }
  String upload(byte[] bytes) throws Exception { return upload(bytes,false); }
  String uploadScene(byte[] bytes) throws Exception { return upload(bytes,true); }
  /**
   * opaque marks a scene photo, which is sampled, oriented, flattened to JPEG; a logo stays a
   * lossless PNG with alpha.
   */
  private String upload(byte[] bytes,boolean opaque) throws Exception {
    BitmapFactory.Options decode=new BitmapFactory.Options();
    // Doubles inSampleSize while halving again would still leave the longer side at 1536 or more:
    // for 6000×4000, 2 gives 3000 wide and 4 would give 1500, so it decodes near 3000×2000.
    if(opaque){decode.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(bytes,0,bytes.length,decode);decode.inSampleSize=1;while(Math.max(decode.outWidth/(decode.inSampleSize*2),decode.outHeight/(decode.inSampleSize*2))>=1536)decode.inSampleSize*=2;decode.inJustDecodeBounds=false;}
    Bitmap source=BitmapFactory.decodeByteArray(bytes,0,bytes.length,decode); if(source==null)throw new IOException("The reference image could not be opened.");
    // Scales so the longer side is exactly 1536, keeping the ratio (3000×2000 becomes 1536×1024);
    // Math.max(1,…) stops a very thin image from getting a zero dimension.
    int largest=Math.max(source.getWidth(),source.getHeight()); if(largest>1536){Bitmap smaller=Bitmap.createScaledBitmap(source,Math.max(1,source.getWidth()*1536/largest),Math.max(1,source.getHeight()*1536/largest),true);source.recycle();source=smaller;}
    Bitmap oriented=opaque?orientReference(source,bytes):source;
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    try{
      if(opaque){
        Bitmap flattened=Bitmap.createBitmap(oriented.getWidth(),oriented.getHeight(),Bitmap.Config.ARGB_8888);
        // Transparent pixels become white before the JPEG encode, since JPEG has no alpha.
        try{new Canvas(flattened).drawColor(Color.WHITE);new Canvas(flattened).drawBitmap(oriented,0,0,null);flattened.compress(Bitmap.CompressFormat.JPEG,90,out);}finally{flattened.recycle();}
      } else oriented.compress(Bitmap.CompressFormat.PNG,100,out);
    }finally{oriented.recycle();}
    // The limit applies to the encoded bytes, before base64 adds about a third.
    if(out.size()>4_500_000)throw new IOException("Use a smaller reference image.");
    // The image is sent as a single-line data URL, and the server's asset id is returned for use
    // in reference_asset_ids.
    return api.post("/ai-design-image-api.php",object("action","upload_reference","request_id",id(),"data_url",(opaque?"data:image/jpeg;base64,":"data:image/png;base64,")+Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP))).getJSONObject("reference").getString("asset_id");
  }
  /**
   * The listener gets a copy made by reparsing the JSON, so its changes do not reach the stored
   * project.
   */
  void save(JSONObject project,String status) throws Exception {local.put(owner,project);listener.changed(new JSONObject(project.toString()),status);}
  /**
   * Returns the credit ceiling for one request; missing required keys throw JSONException.
   */
  static int quote(JSONObject account,JSONObject pricing,String tool,String quality,int references) throws JSONException {
    // With a credit schedule, maker or mockup costs service plus references times a per-reference
    // rate. When internal references are included, a mockup bills one reference fewer at
    // additional_reference_credits: two references at 3 each cost service+3. Otherwise a mockup
    // also adds min(shared_count, 4−references) extra reference charges: shared_count 5 with one
    // reference adds 3×reference.
    JSONObject schedule=pricing.optJSONObject("credit_schedule"); if(schedule!=null&&(tool.equals("maker")||tool.equals("mockup"))){int service=schedule.getJSONObject(tool).getInt(quality),reference=schedule.getJSONObject("reference").getInt(quality);boolean internal=schedule.optBoolean("internal_mockup_references_included");JSONObject quotes=pricing.optJSONObject("mockup_quotes");JSONObject quote=quotes==null?null:quotes.optJSONObject(quality);int sharedCost=(tool.equals("mockup")&&quote!=null)?Math.min(quote.optInt("shared_count"),Math.max(0,4-references)):0,additional=(tool.equals("mockup")&&internal&&quote!=null)?quote.optInt("additional_reference_credits",reference):reference;if(tool.equals("mockup")&&internal)references=Math.max(0,references-1);return service+references*additional+(tool.equals("mockup")&&internal?0:sharedCost*reference);}
    // Without a schedule, a mockup uses the quoted total when there is one reference or no shared
    // cost, adding each extra reference at additional_reference_credits.
    if(tool.equals("mockup")&&references>=1){JSONObject mockupQuotes=pricing.optJSONObject("mockup_quotes"),quote=mockupQuotes==null?null:mockupQuotes.optJSONObject(quality);if(quote!=null&&quote.has("total")&&(references==1||quote.optInt("shared_reference_cost")==0))return quote.getInt("total")+Math.max(0,references-1)*quote.optInt("additional_reference_credits",account.getJSONObject("image_reference_credits").getInt(quality));}
    // Fallback: the larger of the account image rate and the tool's configured cost, plus
    // shared_reference_cost for mockups, plus each reference at the account reference rate.
    int credits=account.getJSONObject("image_credits").getInt(quality),reference=account.getJSONObject("image_reference_credits").getInt(quality);JSONObject settings=pricing.optJSONObject("settings"),toolCosts=settings==null?null:settings.optJSONObject("tool_costs"),costObject=toolCosts==null?null:toolCosts.optJSONObject(tool);int base=Math.max(credits,costObject==null?credits:costObject.optInt(quality,credits));if(tool.equals("mockup")){JSONObject quotes=pricing.optJSONObject("mockup_quotes"),quote=quotes==null?null:quotes.optJSONObject(quality);if(quote!=null)base+=quote.optInt("shared_reference_cost");}return base+references*reference;
  }
  /**
   * Reads a stored asset with a 40 MiB (41,943,040-byte) limit passed to NativeApi.read.
   */
  static byte[] read(File file) throws IOException {try(InputStream input=new FileInputStream(file)){return NativeApi.read(input,40*1024*1024);}}
}
