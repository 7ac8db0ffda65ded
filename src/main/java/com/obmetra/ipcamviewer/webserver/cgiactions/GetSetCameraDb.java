/*
 * Serves web requests whose key starts with "camera_db." against the camera database. A get builds
 * a brace-delimited text reply that lists groups or cameras, or gives one camera's details. A set
 * recalls a group, or imports, adds, deletes, enables, disables or renames cameras. serve opens a
 * fresh WebCamCamerasDb for each request and closes it in finally, and each branch checks the
 * caller's USER_TYPE level. Each successful import, add, delete, enable/disable or rename then
 * calls notifyCamerasChanged, which clears the saved set name and either signals the activity
 * handler or restarts background recording.
 */
package com.obmetra.ipcamviewer.webserver.cgiactions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer.WebRequestInfo;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.CommonHandler.CommonHandlerUtils;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.ipcamviewer.UpgradeUtils;
import com.obmetra.ipcamviewer.background.BackgroundRecord;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.ipcamviewer.webserver.CgiAction;
import com.obmetra.ipcamviewer.webserver.CgiAction.GetSetHandlerStub;
import com.obmetra.ipcamviewer.webserver.CgiAuthUtils;
import com.obmetra.ipcamviewer.webserver.CgiAuthUtils.USER_TYPE;
import com.obmetra.ipcamviewer.webserver.IpCamWebServerSingleton;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.DemoCams;
import com.obmetra.webcamdrivers.WebCamUtils;

import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.ByteArrayInputStream;

/**
 * serve casts requestInfo.authInfo to USER_TYPE, so it depends on authentication having filled
 * that field, which isAuthRequired asks for.
 */
public class GetSetCameraDb extends GetSetHandlerStub {
	
	/**
	 * Prefix shared by every key below; the get key "camera_db.*" selects all three list sections
	 * at once.
	 */
	public static String KEY_SECTION = "camera_db";

	/**
	 * Set-only key whose "value" parameter must name an existing group.
	 */
	public static String KEY_RECALL_GROUP = KEY_SECTION + ".recall_group";
	
	/**
	 * Get keys: list_groups and list_all_cameras need ADMIN, while list_enabled_cameras and
	 * camera_info need only VIEWER; camera_info is not covered by "camera_db.*".
	 */
	public static String KEY_LIST_GROUPS = KEY_SECTION + ".list_groups";
	public static String KEY_LIST_ENABLED_CAMERAS = KEY_SECTION + ".list_enabled_cameras";
	public static String KEY_LIST_ALL_CAMERAS = KEY_SECTION + ".list_all_cameras";
	public static String KEY_CAMERA_INFO = KEY_SECTION + ".camera_info";	
	
	/**
	 * Set keys, all requiring ADMIN; import_camera_xml and add_camera also read "overwrite=1".
	 */
	public static String KEY_IMPORT_CAMERA_XML = KEY_SECTION + ".import_camera_xml";
	public static String KEY_ADD_CAMERA = KEY_SECTION + ".add_camera";	
	public static String KEY_DELETE_CAMERA = KEY_SECTION + ".delete_camera";	
	public static String KEY_ENABLE_DISABLE_CAMERA = KEY_SECTION + ".enable_disable_camera";		
	public static String KEY_RENAME_CAMERA = KEY_SECTION + ".rename_camera";			
	
	@Override
	public boolean supports(String key, String strAction, WebRequestInfo requestInfo) {
		// The trailing dot means a key of exactly "camera_db" is rejected, and a null key is
		// rejected too.
		if (key != null && key.startsWith(KEY_SECTION + ".")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Clearing the last set name before signalling makes the next reader fetch the selected set
	 * again instead of reusing a cached one.
	 */
	void notifyCamerasChanged(Context context) {
		//--- force users selected set to get reloaded
		SharedPreferences prefs =
    		context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);

		Settings settings = Settings.createFromSharedPreferences(prefs);
		
		//--- remove last name to force getting selected set again
		settings.setLastSetName(null);		
		
    	settings.saveToSharedPreferences(prefs);

		//--- force actvities to revalidate
		Handler handler = BackgroundService.getAppActivityHandler();
		// With no activity handler, a running background recorder is stopped and started again; if
		// it is not running, only the cleared preference records the change.
		if (handler != null) {
			CommonHandlerUtils.sendCamerasChanged(handler);
		} else {
			BackgroundRecord backgroundRecord = BackgroundRecord.getSingleton();
			if (backgroundRecord.isRunning()) {
				backgroundRecord.stopRecordMode();
				backgroundRecord.startRecordMode(context, false);
			}
		}	
	}
	
	@Override
	public Response serve(String key, String strAction, WebRequestInfo requestInfo) {
		// Stays null for unsupported keys, so the caller can try another handler.
		Response response = null;
		if (supports(key, strAction, requestInfo)) {
			StringBuilder sb = new StringBuilder();
			USER_TYPE userType = (USER_TYPE)requestInfo.authInfo;
			// Only a denied recall_group sets this, turning the reply into a 401 with an
			// auth-request header.
			boolean isUnauthorized = false;
			
			Context context = IpCamWebServerSingleton.getApplicationContext();
			// Refuses every camera_db request before the database is opened when the app is not
			// upgraded.
			if (!UpgradeUtils.isUpgraded(context)) {
				return new Response(context.getString(R.string.determine_type_upgrade));

			}
			
			WebCamCamerasDb db = new WebCamCamerasDb(context);
			try {
				db.open();				
				if (CgiAction.ACTION_GET.equals(strAction)) {
					// Replies start with result 1, and each section is prefixed with ",\r\n"; for
					// example, list_enabled_cameras with cameras A and B gives "{ result :
					// 1,\r\nlist_enabled_cameras : ["A","B"]\r\n}". A caller below the required
					// level still gets "{ result : 1\r\n}".
					sb.append("{ result : " + 1);

					boolean allAttributes = key.equals(KEY_SECTION + ".*");
					
					//--- list groups
					if ((allAttributes || key.equals(KEY_LIST_GROUPS)) && userType.getLevel() >= USER_TYPE.ADMIN.getLevel()) {
						StringBuilder sb2 = new StringBuilder();						
						// Each name is xml-escaped, wrapped in double quotes and joined with
						// commas, so an empty list yields "[]".
						for (String name: WebCamCamerasDbUtils.getSelectionNames(db)) {
							StringUtils.appendWithSeparator(sb2, ",", "\"" + EncodingUtils.xmlEscape(name, false) + "\"");
						}
						sb.append(",\r\n");
						sb.append(KEY_LIST_GROUPS + " : [");
						sb.append(sb2);
						sb.append("]");
					}
					
					//--- list enabled cameras
					if ((allAttributes || key.equals(KEY_LIST_ENABLED_CAMERAS)) && userType.getLevel() >= USER_TYPE.VIEWER.getLevel()) {
						StringBuilder sb2 = new StringBuilder();						
						// The flag passed here is true, while the all-cameras list below passes
						// false.
						for (CameraRow row: db.fetchAllRows(true)) {
							StringUtils.appendWithSeparator(sb2, ",", "\"" + EncodingUtils.xmlEscape(row.name, false) + "\"");
						}
						sb.append(",\r\n");
						sb.append(KEY_LIST_ENABLED_CAMERAS + " : [");
						sb.append(sb2);
						sb.append("]");
					}
					
					//--- list all cameras
					if ((allAttributes || key.equals(KEY_LIST_ALL_CAMERAS)) && userType.getLevel() >= USER_TYPE.ADMIN.getLevel()) {
						StringBuilder sb2 = new StringBuilder();						
						for (CameraRow row: db.fetchAllRows(false)) {
							StringUtils.appendWithSeparator(sb2, ",", "\"" + EncodingUtils.xmlEscape(row.name, false) + "\"");
						}
						sb.append(",\r\n");
						sb.append(KEY_LIST_ALL_CAMERAS + " : [");
						sb.append(sb2);
						sb.append("]");
					}
					
					//--- camera info
					if (key.equals(KEY_CAMERA_INFO) && userType.getLevel() >= USER_TYPE.VIEWER.getLevel()) {
						// A missing or unknown camera name adds no section, and the reply still
						// reports result 1.
						String name = requestInfo.parms.get("value");					
						if (name != null) {
							CameraRow row = db.fetchRowByCameraName(name);
							// A VIEWER sees a row only if its enabled string parses as "true"
							// (case-insensitive); any other level may also see disabled rows.
							if (row != null && (Boolean.parseBoolean(row.enabled) || userType.getLevel() != USER_TYPE.VIEWER.getLevel())) {
								sb.append(",\r\n");
								sb.append(KEY_CAMERA_INFO + " : {\r\n");
	
								sb.append("id : "); sb.append(row._id); sb.append(",\r\n");
								sb.append("name : \""); sb.append(EncodingUtils.xmlEscape(row.name, false)); sb.append("\",\r\n");
								sb.append("type : \""); sb.append(EncodingUtils.xmlEscape(row.type, false)); sb.append("\",\r\n");
								sb.append("enabled : "); sb.append(row.enabled); sb.append(",\r\n");
								sb.append("ordinal : "); sb.append(row.ordinal);
								// Below ADMIN the record ends after ordinal; admins also get url,
								// camInstance, username and groups, with null camInstance or
								// username shown as "".
								if (userType.getLevel() < USER_TYPE.ADMIN.getLevel()) {
									sb.append("\r\n");
								} else {
									sb.append(",\r\n");
									sb.append("url : \""); sb.append(EncodingUtils.xmlEscape(row.url, false)); sb.append("\",\r\n");
									sb.append("camInstance : \""); sb.append(EncodingUtils.xmlEscape(StringUtils.toString(row.camInstance, ""), false)); sb.append("\",\r\n");
									sb.append("username : \""); sb.append(EncodingUtils.xmlEscape(StringUtils.toString(row.username, ""), false)); sb.append("\",\r\n");
									String setNames = (row.setNames != null) ? row.setNames : "";
									//--- skip trailing comma if present
									if (setNames.length() > 0 && setNames.endsWith(", ")) {
										setNames = setNames.substring(0, setNames.length() - 2);
									}
									sb.append("groups : [");
									sb.append(setNames);
									sb.append("]\r\n");
								}
								sb.append("}");
							}
						}
					}
					
					sb.append("\r\n}");
				} else if (CgiAction.ACTION_SET.equals(strAction)) {
					if (key.equals(KEY_RECALL_GROUP)) {
						boolean isAllowed = false;
						if (userType.getLevel() < USER_TYPE.ADMIN.getLevel()) {
							isUnauthorized = true;
						} else {
							isAllowed = true;
						}
						
						boolean isSuccess = false;
						String value = null;
						if (isAllowed) {
							value = requestInfo.parms.get("value");
							// Only names returned by getSelectionNames are accepted, so an unknown
							// or missing group gives result 0.
							if (value != null && WebCamCamerasDbUtils.getSelectionNames(db).contains(value)) {
								isSuccess = true;
							}
						}
						
						if (isSuccess) {
							Handler handler = BackgroundService.getAppActivityHandler();
							// When an activity is running, it performs the recall; otherwise the
							// group is loaded here and stored as the last set name.
							if (handler != null) {
								CommonHandlerUtils.sendRecallGroup(handler, value);
							} else {
								//--- app is not running, update settings so background will use selected group
					    		SharedPreferences prefs =
					        		context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);

								Settings settings = Settings.createFromSharedPreferences(prefs);
								
								//--- update settings
								WebCamCamerasDbUtils.loadSelectionName(db, value);
								settings.setLastSetName(value);
								
						    	settings.saveToSharedPreferences(prefs);

								//--- notify if background application is running
								BackgroundRecord backgroundRecord = BackgroundRecord.getSingleton();
								// Restarting a running recorder lets it work from the newly saved
								// group.
								if (backgroundRecord.isRunning()) {					
									backgroundRecord.stopRecordMode();
									backgroundRecord.startRecordMode(context, false);
								}			
							}
						}
						
						// A denied caller receives this same body with result 0, inside the 401
						// built below.
						sb.append("{ result : " + (isSuccess ? 1 : 0) + " }");
					} else if (key.equals(KEY_IMPORT_CAMERA_XML)) {
						boolean isAllowed = false;
						if (userType.getLevel() >= USER_TYPE.ADMIN.getLevel()) {
							isAllowed = true;
						}
						
						//--- check camera limits
						if (!UpgradeUtils.isUpgraded(context) && WebCamCamerasDbUtils.getTotalCameraCount(db) >= 6) {
							isAllowed = false;
						}
						
						int result = 0;						
						String xmlContents = null;
						if (isAllowed) {
							xmlContents = requestInfo.parms.get("value");

							if (!StringUtils.isEmpty(xmlContents)) {

								//--- check if caller used encoded xml as param
								if (xmlContents.startsWith("ipcamxml:") || xmlContents.startsWith("http") || xmlContents.startsWith("<cameras")) {
									//--- source is actual data
								} else {
									byte[] decodedXmlContents = null;
									try {
										decodedXmlContents = EncodingUtils.base64Decode(xmlContents.replaceAll(" ", "+"));
									} catch (Exception e) {
									}
	
									if (decodedXmlContents != null) {
										xmlContents = new String(decodedXmlContents);
									} else {
										xmlContents = null;
									}
								}								

								if (xmlContents != null && xmlContents.startsWith("ipcamxml://")) {
									xmlContents = xmlContents.replace("ipcamxml://", "http://");
								}

								//--- if they are presenting a web URL, try loading and processing it
								if (xmlContents != null && xmlContents.startsWith("http")) {
									xmlContents = WebCamUtils.loadWebCamTextManual(xmlContents, null, null, 15000);
								}									
							}
							
							// A failed fetch or an empty decode refuses the import, leaving result
							// 0.
							if (StringUtils.isEmpty(xmlContents)) {
								isAllowed = false;
							}
								
						}
						
						if (isAllowed) {
							boolean replaceExisting = "1".equals(requestInfo.parms.get("overwrite"));
							// importXml receives the overwrite flag through a Ptr holder rather
							// than as a plain boolean.
							Ptr<Boolean> replaceExistingRef = new Ptr<Boolean>(replaceExisting);												
							
							ByteArrayInputStream in = null;
							try {
								in = new ByteArrayInputStream(xmlContents.getBytes());
								
								// The value importXml returns becomes the reply's result; any
								// positive value triggers notifyCamerasChanged.
								result = WebCamCamerasDbUtils.importXml(db, Integer.MAX_VALUE, replaceExistingRef, in, null);
								
								//--- delete invalid demo cameras
								DemoCams.deleteInvalidCameras(context, db);
								
							} catch (Exception e) {
								// Any exception while importing reports 0; the finally still
								// closes the stream.
								result = 0;
							} finally {
								CloseUtils.close(in);
							}								
						}
						
						if (result > 0) {
							notifyCamerasChanged(context);
						}
						
						sb.append("{ result : " + result + " }");
						
					} else if (key.equals(KEY_ADD_CAMERA)) {
						boolean isAllowed = false;
						boolean isSuccess = false;
						if (userType.getLevel() >= USER_TYPE.ADMIN.getLevel()) {
							isAllowed = true;
						}

						//--- check camera limits
						if (!UpgradeUtils.isUpgraded(context) && WebCamCamerasDbUtils.getTotalCameraCount(db) >= 6) {
							isAllowed = false;
						}

						CameraRow cameraRow = null;					
						if (isAllowed) {
							String value = requestInfo.parms.get("value");					
							// A row is built only when value is exactly "params"; any other value
							// leaves the row null and the add is refused.
							if (StringUtils.equals(value, "params")) {
								cameraRow = CameraRow.createFromIpcamSchemeParams(requestInfo.parms);
								if (cameraRow != null && !DemoCams.isValidCameraRow(context, cameraRow)) {
									cameraRow = null;
									isAllowed = false;
								}
							}
								
							if (cameraRow == null) {
								isAllowed = false;
							}						
						}
						
						if (isAllowed) {
							boolean replaceExisting = "1".equals(requestInfo.parms.get("overwrite"));

							// A new name gets the next ordinal, e.g. a maximum ordinal of 4 gives
							// 5. An existing name is replaced only with overwrite=1 and otherwise
							// reports 0.
							CameraRow existingRow = db.fetchRowByCameraName(cameraRow.name);
							if (existingRow == null) {
								cameraRow.ordinal = db.getMaxOrdinal() + 1;
								db.createRow(cameraRow);													
								isSuccess = true;
							} else if (replaceExisting) {
								existingRow.copyFromAnotherRow(cameraRow);
								db.updateRow(existingRow);
								isSuccess = true;
							}							
						}
						
						if (isSuccess) {
							notifyCamerasChanged(context);
						}
						
						sb.append("{ result : " + (isSuccess ? 1 : 0) + " }");

					} else if (key.equals(KEY_DELETE_CAMERA)) {
						boolean isAllowed = false;
						if (userType.getLevel() >= USER_TYPE.ADMIN.getLevel()) {
							isAllowed = true;
						}

						CameraRow cameraRow = null;
						boolean isSuccess = false;
						if (isAllowed) {						
							String name = requestInfo.parms.get("value");
							if (name != null) {
								cameraRow = db.fetchRowByCameraName(name);
								if (cameraRow != null) {
									isSuccess = true;
								}
							}						
						}
						
						if (isSuccess) {
							// Deletes by the row's _id, looked up from the name given in "value".
							db.deleteRow(cameraRow._id);
						}
						
						if (isSuccess) {
							notifyCamerasChanged(context);
						}
						
						sb.append("{ result : " + (isSuccess ? 1 : 0) + " }");
						
					} else if (key.equals(KEY_ENABLE_DISABLE_CAMERA)) {
						boolean isAllowed = false;
						if (userType.getLevel() >= USER_TYPE.ADMIN.getLevel()) {
							isAllowed = true;
						}

						CameraRow cameraRow = null;
						boolean isSuccess = false;
						if (isAllowed) {						
							String name = requestInfo.parms.get("value");
							if (name != null) {
								cameraRow = db.fetchRowByCameraName(name);
								if (cameraRow != null) {
									isSuccess = true;
								}
							}						
						}
						
						if (isSuccess) {
							// enable=1 stores "true"; any other value, or a missing one, stores
							// "false".
							Boolean enabled = "1".equals(requestInfo.parms.get("enable")) ? Boolean.TRUE : Boolean.FALSE;
							cameraRow.enabled = enabled.toString();
							db.updateRow(cameraRow);
						}
						
						if (isSuccess) {
							notifyCamerasChanged(context);
						}
						
						sb.append("{ result : " + (isSuccess ? 1 : 0) + " }");
						
					} else if (key.equals(KEY_RENAME_CAMERA)) {
						boolean isAllowed = false;
						if (userType.getLevel() >= USER_TYPE.ADMIN.getLevel()) {
							isAllowed = true;
						}

						CameraRow cameraRow = null;
						boolean isSuccess = false;
						String name = null;
						String newName = null;
						if (isAllowed) {						
							name = requestInfo.parms.get("value");
							newName = requestInfo.parms.get("new_name");							
							// Both the current name and a non-empty new_name are needed; the row
							// keeps its _id and only its name changes.
							if (name != null && !StringUtils.isEmpty(newName)) {
								cameraRow = db.fetchRowByCameraName(name);
								if (cameraRow != null) {
									isSuccess = true;
								}
							}
						}
						
						if (isSuccess) {
							cameraRow.name = newName;
							db.updateRow(cameraRow);
						}
						
						if (isSuccess) {
							notifyCamerasChanged(context);
						}
						
						sb.append("{ result : " + (isSuccess ? 1 : 0) + " }");						
					}
				}
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "exception", e);
				// Clearing the builder drops any partial get output, so a failure always replies
				// exactly "{ result : 0 }".
				sb.setLength(0);
				sb.append("{ result : 0 }");
			} finally {
				// Close failures are ignored so they cannot replace the reply already built.
				try { db.close(); } catch (Exception e) {}
			}
			
			// Only set for a denied recall_group; all other denials return a normal response with
			// result 0.
			if (isUnauthorized) {
				response = new Response(Status.UNAUTHORIZED, "text/html", sb.toString());
				CgiAuthUtils.addHeaderRequestAuth(response);
			} else {
				response = new Response(sb.toString());
			}
		}
		// Null when the key does not start with "camera_db.".
		return response;
	}

	/**
	 * Requiring authentication is what fills the USER_TYPE that serve reads.
	 */
	@Override
	public boolean isAuthRequired() {
		return true;
	}
}
