/*
 * Builds one process-wide registry of camera driver providers, keyed by make/model string. The
 * constructor has three registry classes call addProvider, which sorts each provider into pending
 * IP or web lists and per-category lists. buildArrayLists turns those lists into sorted arrays the
 * first time a getter needs them. getSortedMakeModelsWithCompatibles then merges in every
 * provider's compatible make/models and records an alias-to-driver map, which createCamera falls
 * back on when a name has no provider of its own. The other public methods format these lists as
 * plain text or HTML table rows.
 */
package com.obmetra.webcamdrivers.cameras;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CameraFactory{
	
	/**
	 * Holds the application context from the first createCamera call that passes a non-null
	 * context; it is set once and not cleared here.
	 */
	public static Context g_appContext;
	public static boolean g_bIgnoreTL; // set from the settings: hide the public traffic cams that need it
	
	/**
	 * Providers in registration order; getSortedMakeModelsWithCompatibles and getIpCamPorts walk
	 * this list.
	 */
	ArrayList<CameraProviderInterface> m_listProviders = new ArrayList<CameraProviderInterface>();
	/**
	 * A later provider with the same make/model replaces the earlier one here, but both stay in
	 * m_listProviders.
	 */
	HashMap<String,CameraProviderInterface> m_mapMakeModelProviders = new HashMap<String, CameraProviderInterface>();

	/**
	 * These four sorted arrays are null until buildArrayLists runs.
	 */
	String[] _ipCameraMakeModels;
	String[] _webCameraMakeModels;
	String[] _ipCamCategories;
	String[] _webCamCategories;
	/**
	 * Also serves as the "already built" flag: addProvider resets it to null so the next getter
	 * rebuilds.
	 */
	Map<String, String[]> _categorizedProviders;

	Map<String, List<String>> _preCategorizedProviders = new HashMap<String, List<String>>();
	/**
	 * IP make/models are appended without the duplicate check that _preWebCams gets.
	 */
	List<String> _preIpCams = new ArrayList<String>();
	Set<String> _preIpCamCategories = new HashSet<String>();

	List<String> _preWebCams = new ArrayList<String>();
	Set<String> _preWebCamCategories = new HashSet<String>();
		

	/**
	 * These three are filled only inside getSortedMakeModelsWithCompatibles, so they stay null
	 * until something calls it.
	 */
	String[] _compatibleIpCamCategories;
	Map<String, String[]> _compatibleCategorizedProviders;
	Map<String, String> _mapTypeToCompatibleType;
	
	/**
	 * Volatile for the double-checked lock below; it is assigned last, so a reader that sees it
	 * non-null also sees the other compatible fields set.
	 */
	volatile String[] _arrSortedMakeModelsWithCompatibles;
	
	// the registry: each block adds its drivers' providers before the first read
	CameraFactory() {
		// Registration finishes inside the constructor, so getSingleton only publishes an instance
		// whose provider lists are complete.
		CameraRegistryAtoD.register(this);
		CameraRegistryEtoO.register(this);
		CameraRegistryPtoZ.register(this);
	}
	
	/**
	 * Records the provider for lookup, then files it as a webcam or an IP camera by its IS_WEBCAM
	 * capability. Nulling _categorizedProviders forces buildArrayLists to rebuild on the next
	 * read; the compatible arrays, once built, are not rebuilt by this.
	 */
	void addProvider(CameraProviderInterface provider){

		m_listProviders.add(provider);
		m_mapMakeModelProviders.put(provider.getCameraMakeModel(), provider);
		
		// The provider's category is used as its brand key for both the category sets and
		// _preCategorizedProviders.
		String strBrand = provider.getCategory();
	
		// IS_WEBCAM: local (web) camera
		if (provider.hasCapability(CameraCapability.IS_WEBCAM)) {
			String strMakeModel = provider.getCameraMakeModel();
			if (_preWebCams.contains(strMakeModel) == false) {
				_preWebCams.add(provider.getCameraMakeModel());
			}
			if (_preWebCamCategories.contains(strBrand) == false) {
				_preWebCamCategories.add(strBrand);
			}
		} else {
			_preIpCams.add(provider.getCameraMakeModel());
			_preIpCamCategories.add(strBrand);
		}
	
		// Creates each category's list on first use; the make/model is added to it whether the
		// provider is a webcam or an IP camera.
		List<String> listMakeModels = _preCategorizedProviders.get(strBrand);
		if (listMakeModels == null) {
			listMakeModels = new ArrayList<String>();
            _preCategorizedProviders.put(strBrand, listMakeModels);
		}
		listMakeModels.add(provider.getCameraMakeModel());
		
		_categorizedProviders = null;
	}

	/**
	 * Sorting is case-insensitive throughout, so categories "axis" and "Bosch" come out as axis,
	 * Bosch rather than the ordinal order Bosch, axis.
	 */
	synchronized void buildArrayLists() {
		if (_categorizedProviders != null) {
			//already built
			return;
		}
		
		_categorizedProviders = new HashMap<String, String[]>();
		String[] arr;
		
		for (String strMake : _preCategorizedProviders.keySet()) {
			arr = _preCategorizedProviders.get(strMake).toArray(new String[0]);
			Arrays.sort(arr, String.CASE_INSENSITIVE_ORDER);
			_categorizedProviders.put(strMake, arr);
		}
		
		// Sorting in place also leaves the pending list sorted for later copies.
		Collections.sort(_preIpCams, String.CASE_INSENSITIVE_ORDER);
		_ipCameraMakeModels = _preIpCams.toArray(new String[0]);

		_ipCamCategories = _preIpCamCategories.toArray(new String[0]);
		Arrays.sort(_ipCamCategories, String.CASE_INSENSITIVE_ORDER);

		Collections.sort(_preWebCams, String.CASE_INSENSITIVE_ORDER);
		_webCameraMakeModels = _preWebCams.toArray(new String[0]);

		_webCamCategories = _preWebCamCategories.toArray(new String[0]);
		Arrays.sort(_webCamCategories, String.CASE_INSENSITIVE_ORDER);
	}
	
	public String[] getCameraMakeModels(boolean bWebCams) {
		buildArrayLists();
		return bWebCams ? _webCameraMakeModels : _ipCameraMakeModels;
	}
	
	public String[] getCameraCategories(boolean bWebCams) {
		buildArrayLists();
		return bWebCams ? _webCamCategories : _ipCamCategories;
	}
	
	/**
	 * Returns null for a category that was never registered.
	 */
	public String[] getCategoryMakeModels(String strCategory) {
		buildArrayLists();
		return _categorizedProviders.get(strCategory);
	}
	
	public CameraProviderInterface getProvider(String strCameraMakeModel) {
		// A null name gives null instead of a map lookup.
		return strCameraMakeModel != null ? m_mapMakeModelProviders.get(strCameraMakeModel) : null;
	}
	
	/**
	 * Resolves the make/model to a provider, or through the compatible-alias map, and lets that
	 * provider build the camera. It returns null for a null name, for an unknown name with no
	 * alias, or when the provider returns null.
	 */
	public CameraInterface createCamera(
			Context context,
			String strCameraMakeModel,
			String strAddress,
			String strUsername,
			String strPassword,
			String strCamInstance) {
		
		CameraInterface camera = null;
		if (strCameraMakeModel != null) {
			CameraProviderInterface provider = getProvider(strCameraMakeModel);
			if (provider == null) {
				//maybe this is an incompatible/compatible make
				Map<String, String> mapTypeToCompatibleType;
				// Called only to make sure _mapTypeToCompatibleType is built; the returned array
				// is ignored.
				getSortedMakeModelsWithCompatibles();
				mapTypeToCompatibleType = getMapTypeToCompatibleType();
				
				String strCompatibleMake = mapTypeToCompatibleType != null ? 
						mapTypeToCompatibleType.get(strCameraMakeModel) : 
						null;
				
				if (strCompatibleMake != null) {
					provider = getProvider(strCompatibleMake);
					if (provider != null) {
						// The provider receives the real driver name, not the alias the caller
						// passed.
						strCameraMakeModel = strCompatibleMake;
					}
				}
				
			}
			if (provider != null) {
				
				if (context != null) {
					
					//should always be the application context, but if we 
					//can't be sure of that then use the application context
					context = context.getApplicationContext();

					if (g_appContext == null) {
						//set this
						g_appContext = context;
					}
				
				}
				
				camera = provider.createCamera(
						context,
						strCameraMakeModel,
						strAddress, 
						strUsername, 
						strPassword, 
						strCamInstance);
			
				if (camera != null) {
					// The instance id is set on the camera after creation as well as being passed
					// to the provider.
					camera.setCamInstance(strCamInstance);
				}
			}
		}

		return camera;
	}
	
	
	/**
	 * Groups webcam make/models under the text before their second space. For example, "US NY
	 * Times Square" gives i=2 and j=5, so it prints the header "US NY:" and then the line "\tTimes
	 * Square". A name with fewer than two spaces leaves j at -1, and substring(0, -1) throws.
	 */
	public String getWebCamLocationDescriptions() {
		String[] arr = CameraFactory.getSingleton().getCameraMakeModels(true);
		StringBuilder sb = new StringBuilder();
		int i, j;
		String strLocationLast = null;
		for (String strMakeModel : arr) {
			i = strMakeModel.indexOf(' ');
			j = strMakeModel.indexOf(' ', i+1);
			String strLocation = strMakeModel.substring(0, j);
			
			// A header is printed whenever the location changes; the sorted order keeps each
			// location's entries together, and the output starts with a blank line.
			if (strLocation.equals(strLocationLast) == false) {
				sb.append('\n');
				sb.append(strLocation);
				sb.append(":\n");
			}
			
			sb.append('\t');
			sb.append(strMakeModel.substring(j+1));
			sb.append('\n');
			
			strLocationLast = strLocation;
		}
		
		
		return sb.toString();
	}

	public String getIpCamMakeModelDescriptions() {
		// Returns one line for each IP camera category, in case-insensitive order.
		String[] arr = CameraFactory.getSingleton().getCameraCategories(false);
		StringBuilder sb = new StringBuilder();
		for (String strLine : arr) {
			sb.append(strLine);
			sb.append('\n');
		}
		return sb.toString();
	}
	
	
	/**
	 * Builds the compatible views once under a double-checked lock. It copies the pending category
	 * lists so that aliases never enter _preCategorizedProviders, then adds each alias to its
	 * make's list, the category set and the flat list. If two providers declare the same alias,
	 * the first one in registration order wins.
	 */
	public String[] getSortedMakeModelsWithCompatibles() {
		
		if (_arrSortedMakeModelsWithCompatibles == null) {
			
			buildArrayLists();
			
			synchronized(this) {
			
				if (_arrSortedMakeModelsWithCompatibles == null) {

					//need to build it
					Map<String, List<String>> mapAllMakesAndModels;
					mapAllMakesAndModels = new HashMap<String, List<String>>();
					for (String strMake : _preCategorizedProviders.keySet()) {
						List<String> listModels = _preCategorizedProviders.get(strMake);
						mapAllMakesAndModels.put(strMake, new ArrayList<String>(listModels));
					}
	
					// Categories start from the IP set only, while mapAllMakesAndModels also
					// carries the webcam categories.
					Set<String> setSortedMakes = new HashSet<String>(_preIpCamCategories);
					List<String> listSortedAllMakeModels = new ArrayList<String>();
					for (String str : CameraFactory.getSingleton().getCameraMakeModels(false)) {
						listSortedAllMakeModels.add(str);
					}
	
					_mapTypeToCompatibleType = new HashMap<String, String>();
					
					//move the compatible makes into the appropriate provider
					for (CameraProviderInterface provider : m_listProviders) {
						CameraProviderInterface.CompatibleMakeModel[] arr = provider.getCompatibleMakeModels();
						List<String> listMakeModels;
						if (arr != null) {
							for (CameraProviderInterface.CompatibleMakeModel objCompMake : arr) {
								if (_mapTypeToCompatibleType.containsKey(objCompMake._strMakeModel)) {
									//don't add a model more than once
									continue;
								}					
								
								listMakeModels = mapAllMakesAndModels.get(objCompMake._strMake);
								if (listMakeModels != null) {
									//add to the make
									listMakeModels.add(objCompMake._strMakeModel);
								} else {
									listMakeModels = new ArrayList<String>();
									listMakeModels.add(objCompMake._strMakeModel);
									mapAllMakesAndModels.put(objCompMake._strMake, listMakeModels);
								}
								
								setSortedMakes.add(objCompMake._strMake);
								listSortedAllMakeModels.add(objCompMake._strMakeModel);
								
								// Maps each alias to the real make/model; both createCamera and
								// the HTML table read this.
								_mapTypeToCompatibleType.put(objCompMake._strMakeModel, objCompMake._strMakeModelCompatible);
							}
						}
					}
					
					if (listSortedAllMakeModels.size() > 0) {
						Collections.sort(listSortedAllMakeModels, String.CASE_INSENSITIVE_ORDER);
					}

					_compatibleCategorizedProviders = new HashMap<String, String[]>();
					String[] arr;
					for (String strMake : mapAllMakesAndModels.keySet()) {
						arr = mapAllMakesAndModels.get(strMake).toArray(new String[0]);
						Arrays.sort(arr, String.CASE_INSENSITIVE_ORDER);
						_compatibleCategorizedProviders.put(strMake, arr);
					}

					_compatibleIpCamCategories = setSortedMakes.toArray(new String[0]);
					Arrays.sort(_compatibleIpCamCategories, String.CASE_INSENSITIVE_ORDER);
					_arrSortedMakeModelsWithCompatibles = listSortedAllMakeModels.toArray(new String[0]);
				}
			}
		}
		return _arrSortedMakeModelsWithCompatibles;
	}
	
	/**
	 * Returns null if getSortedMakeModelsWithCompatibles has not run yet.
	 */
	public Map<String, String> getMapTypeToCompatibleType() {
		return _mapTypeToCompatibleType;
	}
	
	public String[] getCompatibleCameraCategories() {
		getSortedMakeModelsWithCompatibles();
		return _compatibleIpCamCategories;
	}
	
	public String[] getCompatibleCategoryMakeModels(String strCategory) {
		getSortedMakeModelsWithCompatibles();
		// Returns null for an unknown category.
		return _compatibleCategorizedProviders.get(strCategory);
	}
	
	/**
	 * Emits one HTML row per make/model, aliases included. An alias gets a single cell spanning
	 * six columns that names its real driver. A real driver gets six tick cells: pan/tilt,
	 * presets, relays, microphone, speaker, and a multi-camera tick only when the provider is also
	 * a DVR.
	 */
	public String getIpCamMakeModelDescriptionsWithCapabilities() {

		String[] arr = getSortedMakeModelsWithCompatibles();

		StringBuilder sb = new StringBuilder();
		for (String strLine : arr) {
			sb.append("<tr>");

			CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(strLine);
			String strTemp = strLine;
			
			// The category " Unknown Brand" starts with a space, so the match needs it, and it is
			// shown trimmed as a "(Unknown Brand) " prefix.
			if (provider != null && provider.getCategory().equals(" Unknown Brand")) {
				strTemp = "(" + provider.getCategory().trim() + ") " + strLine.trim();
			}
			
			sb.append("<td width=" + 290 + ">" + strTemp.trim() + "</td>");
			
			// No provider means the name is an alias, so its target comes from
			// _mapTypeToCompatibleType.
			if (provider == null) {
				sb.append("<td colspan=6 width=108>compatible with '");
				String strCompat = _mapTypeToCompatibleType.get(strLine);
				CameraProviderInterface provider2 = CameraFactory.getSingleton().getProvider(strCompat);
				if (provider2 != null && provider2.getCategory().equals(" Unknown Brand")) {
					strCompat = "(" + provider2.getCategory().trim() + ") " + strCompat.trim();
				}
				sb.append(strCompat.trim());
				sb.append("'</td>");
			} else {
			
				if (provider.hasCapability(CameraCapability.HAS_PAN_TILT)) {
					sb.append("<td width=18> &#x2714;</td>");
				} else {
					sb.append("<td width=18>&nbsp;</td>");
				}

				if (provider.hasCapability(CameraCapability.HAS_PRESETS)) {
					sb.append("<td width=18> &#x2714;</td>");
				} else {
					sb.append("<td width=18>&nbsp;</td>");
				}

				if (provider.hasCapability(CameraCapability.HAS_RELAYS)) {
					sb.append("<td width=18> &#x2714;</td>");
				} else {
					sb.append("<td width=18>&nbsp;</td>");
				}
			
				if (provider.hasCapability(CameraCapability.HAS_MICROPHONE)) {
					sb.append("<td width=18> &#x2714;</td>");
				} else {
					sb.append("<td width=18>&nbsp;</td>");
				}
			
				if (provider.hasCapability(CameraCapability.HAS_SPEAKER)) {
					sb.append("<td width=18> &#x2714;</td>");
				} else {
					sb.append("<td width=18>&nbsp;</td>");
				}

				if (provider.hasCapability(CameraCapability.HAS_MULTIPLE_CAMS) && provider.isDvr()) {
					sb.append("<td width=18> &#x2714;</td>");
				} else {
					sb.append("<td width=18>&nbsp;</td>");
				}

			}
			sb.append("</tr>\n");
		}
		return sb.toString();
	}


	
	/**
	 * Lists the non-standard default ports as HTML rows, skipping providers whose port is zero or
	 * negative, as well as 80, 443 and 554.
	 */
	public String getIpCamPorts() {
		
		ArrayList<CameraProviderInterface> listPortProviders = new ArrayList<CameraProviderInterface>();
		for (CameraProviderInterface provider : m_listProviders) {
			int nPort = provider.getDefaultPort();
			if (nPort > 0) {
				switch(nPort) {
					case 80:
					case 443:
					case 554:
						//knock these out
						break;
					default:
						listPortProviders.add(provider);
				}
			}
		}
		
		// Sorts by port in ascending order; Collections.sort is stable, so providers with the same
		// port keep their registration order.
		Collections.sort(listPortProviders, new Comparator<CameraProviderInterface>(){
			@Override
			public int compare(CameraProviderInterface lhs,
					CameraProviderInterface rhs) {
				Integer lport = lhs.getDefaultPort();
				Integer rport = rhs.getDefaultPort();
				return lport.compareTo(rport);
			}
			
		});

		StringBuilder sb = new StringBuilder();
		for (CameraProviderInterface provider : listPortProviders) {
			sb.append("<tr>");
			sb.append("<td>" + provider.getDefaultPort() + "</td>");
			sb.append("<td>" + provider.getPortLabel() + "</td>");
			String strLine = provider.getCameraMakeModel();
			if (provider.getCategory().equals(" Unknown Brand")) {
				strLine = "(" + provider.getCategory().trim() + ") " + strLine;
			}
			sb.append("<td>" + strLine.trim() + "</td>");
			sb.append("</tr>\n");
		}

		
		return sb.toString();
	}
	
	// Singleton pattern
	static volatile CameraFactory g_singleton;

	/**
	 * Double-checked locking on the class, with a volatile field, makes the constructor and its
	 * registration run only once.
	 */
	public static CameraFactory getSingleton() {
		if (g_singleton == null) {
			synchronized (CameraFactory.class) {
				if (g_singleton == null)
					g_singleton = new CameraFactory();
			}
		}
		return g_singleton;
	}
}
