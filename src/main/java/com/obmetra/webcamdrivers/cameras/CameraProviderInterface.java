/*
 * Defines the contract a camera driver provider meets: category and make/model identity,
 * capability checks, port and protocol metadata, and a factory method that builds camera instances
 * from a URL root and credentials. Stub supplies fixed defaults for the optional queries.
 * ClassStub binds a provider to one camera class through reflection. Its createCamera finds a
 * four-argument public constructor on first use and caches it. Its getCompatibleMakeModels calls a
 * static method on the camera class once per provider class and keeps the result in a map shared
 * by all ClassStub instances.
 */
package com.obmetra.webcamdrivers.cameras;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public interface CameraProviderInterface {
	abstract String getCategory();
	
	public static final String CATEGORY_NO_BRAND = " Unknown Brand";
	
	abstract String getCameraMakeModel();
	
	abstract boolean hasCapability(int iCapability);  // one or more from CameraCapability
	abstract boolean supportsCamera(String strCameraMakeModel);
	
	abstract CameraInterface createCamera(Context context, String strCameraMakeModel,
			String strUrlRoot, String strUserName, String strPassword,
			String strCamInstance);

	abstract public CompatibleMakeModel[] getCompatibleMakeModels();
	
	boolean isDvr();  // true when the DVR capability is set
	
	enum PROTOCOL { GENERIC_URL, WEB_HOST_PORT, CUSTOM_PORT, P2P };
	PROTOCOL getProtocol();
	
	abstract String getComment();
	abstract int getDefaultPort();
	abstract String getPortLabel();
	abstract int getPortOverrideCount();
	abstract String getPortOverrideName(int i);

	public abstract String getDriverProblemString();
	
	static public class CompatibleMakeModel {
		public CompatibleMakeModel(String strMake, String strMakeModel,
				String strMakeModelCompatible) {
			_strMake = strMake; _strMakeModel = strMakeModel; _strMakeModelCompatible = strMakeModelCompatible;
			// The hash is computed once from make joined directly to make/model, so make "A" with
			// model "BC" hashes the same as make "AB" with model "C". The compatible string plays
			// no part in it.
			_hashCode = (strMake + strMakeModel).hashCode();
		}
		public String _strMake;
		public String _strMakeModel;
		public String _strMakeModelCompatible;
		int _hashCode;
		public int hashCode() { return _hashCode; }
	}
	
	abstract String[] getSelectableCamInstances(Context context, String strUrlRoot);
	abstract String[] getSelectableRootUrls(Context context);
	
	
	public static abstract class Stub implements CameraProviderInterface {
    	// for DVR and any device that has a preset camera number
		// single-instance camera devices do not have anything to select
		
		@Override
		public boolean isDvr() {
			// The DVR flag is not stored separately, so a subclass changes it only through its
			// capability bits or by overriding this method.
			return hasCapability(CameraCapability.HAS_MULTIPLE_CAMS);
		}

		@Override
		public com.obmetra.webcamdrivers.cameras.CameraProviderInterface.PROTOCOL getProtocol() {
			return PROTOCOL.WEB_HOST_PORT;
		}

		@Override
		public CompatibleMakeModel[] getCompatibleMakeModels() {
			// Null here means there is no compatibility list; ClassStub overrides this to return
			// an empty array instead.
			return null;
		}

		@Override
		public int getDefaultPort() {
			// -1 signals that the provider has no default port.
			return -1;
		}

		@Override
		public String getPortLabel() {
			return null;
		}

		@Override
		public String getComment() {
			return null;
		}
		
		@Override
		public String[] getSelectableCamInstances(Context context, String strUrlRoot) {
			return null;
		}
		@Override
		public String[] getSelectableRootUrls(Context context) {
			return null;
		}
	}
	
    /**
     * Concrete provider configured by its constructor arguments; supportsCamera accepts only the
     * exact, case-sensitive make/model string it was given.
     */
    public static class ClassStub extends CameraProviderInterface.Stub {
		String _strCategory;
		String _strModel;
		Class<? extends CameraInterface> _clzCamera;
		Constructor<? extends CameraInterface> _clzConstructor;
		protected int _iCapabilities;

		/**
		 * Shared by every ClassStub and keyed by the provider's runtime class, not the camera
		 * class. Every read and write happens inside a block synchronized on this map.
		 */
		static HashMap<Class, CompatibleMakeModel[]> _arrCompatibleMakeModels = new HashMap<Class, CompatibleMakeModel[]>();
		
    	public ClassStub(String strCategory, String strModel, Class<? extends CameraInterface> clz,int iCapabilities) {
    		_strCategory = strCategory;
    		_strModel = strModel;
    		
    		// With no class given, the camera class is taken to be the class that encloses the
    		// provider's runtime class, so a provider nested inside its camera class needs no
    		// explicit argument. The cast is unchecked, so a wrong type shows up only when
    		// createCamera runs.
    		if(null == clz) {
        		clz =  (Class<? extends CameraInterface>)getClass().getEnclosingClass();
    		}
    		_clzCamera =   clz;
    		
    		_iCapabilities = iCapabilities;
    	}

    	public ClassStub(String strCategory, String strModel,int iCapabilities) {
    		this(strCategory,strModel,null,iCapabilities);
    	}
    	
		@Override
		public String getCategory() {
			return _strCategory;
		}
		@Override
		public String getCameraMakeModel() {
			return _strModel;
		}
		@Override
		public boolean supportsCamera(String strCameraMakeModel) {
			return _strModel.equals(strCameraMakeModel);
		}
		@Override
		public CameraInterface createCamera(Context context,
				String strCameraMakeModel, String strUrlRoot, String strUserName,
				String strPassword, String strCamInstance) {
			CameraInterface camera = null;
			try {
				// The constructor must be public and take (CameraProviderInterface, String,
				// String, String). It is looked up on the first call and reused after that.
				if(null == _clzConstructor) {
					_clzConstructor = _clzCamera.getConstructor(CameraProviderInterface.class, String.class, String.class, String.class);
				}
				if(null != _clzConstructor){
					// Only the URL root and credentials reach the camera. strCameraMakeModel is used
					// only in the log message, and strCamInstance is not used here
					// (CameraFactory.createCamera sets it on the returned camera).
					camera = _clzConstructor.newInstance(this, strUrlRoot, strUserName, strPassword);
				}
			}
			catch(Exception ex) {
				// Any reflective failure, such as a missing constructor or an exception thrown
				// inside it, is logged and leaves the result null.
				Log.e(getClass().getSimpleName(), "could not create camera instance for: "+strCameraMakeModel, ex);
			}
			return camera;
		}

		@Override
		public boolean hasCapability(int iCapability) {
			return CameraCapability.hasCapability(_iCapabilities, iCapability);
		}
		
		@Override
		public CompatibleMakeModel[] getCompatibleMakeModels() {
			CompatibleMakeModel[] arrCompatibleMakeModels = null;
			synchronized(_arrCompatibleMakeModels) {
				arrCompatibleMakeModels = _arrCompatibleMakeModels.get(this.getClass());
				if(null == arrCompatibleMakeModels) {
					try {
						// The method is found on the camera class itself and invoked with a null
						// receiver, so it must be declared there, be static and take no arguments.
						// Failures are swallowed, and an empty array is cached in their place, so
						// the lookup is not repeated and callers never get null.
						Method methGetCompatibleMakeModels = _clzCamera.getDeclaredMethod("getCompatibleMakeModels");
						if(null != methGetCompatibleMakeModels) {
							arrCompatibleMakeModels = (CompatibleMakeModel[])methGetCompatibleMakeModels.invoke(null, (Object[])null);
						}
					}
					catch(Exception ex) {
					}
					if(null == arrCompatibleMakeModels) arrCompatibleMakeModels = new CompatibleMakeModel[0];
					_arrCompatibleMakeModels.put(this.getClass(), arrCompatibleMakeModels);
				}
			}
			return arrCompatibleMakeModels;
		}

        @Override
        public String getDriverProblemString() {
            return null;
        }

		@Override
		public int getPortOverrideCount() {
			return 0;
		}
		
		@Override
		public String getPortOverrideName(int i) {
			return null;
		}
	}
	 
	
}
