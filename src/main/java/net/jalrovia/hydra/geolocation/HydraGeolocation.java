/*
 * Connects Android location updates and the compass sensors to JS. Commands arrive as JSON keyed
 * by "fn", and results go back through JSInterface.send tagged with jsModule "Geolocation". "init"
 * must come first, because it fetches the LocationManager that the other location commands use.
 * setAccuracy picks a provider from an accuracy name, and activate checks runtime permission
 * before activateGeo subscribes to updates. Location fixes, provider changes and heading readings
 * are pushed as "update", "authorization" and "updateHeading" messages. Permission results come
 * back through handlePermissions, which can finish activation or mark the module declined.
 */
package net.jalrovia.hydra.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.jalrovia.hydra.js.JSInterface;
import net.jalrovia.hydra.modules.BaseModule;
import net.jalrovia.hydra.modules.Modules;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings( "MissingPermission" )
public class HydraGeolocation extends BaseModule implements LocationListener, SensorEventListener {
	
	private LocationManager _locationManager;
	private String	_provider;
	/**
	 * This accuracy name is reused whenever a provider must be chosen again, and it starts at a
	 * coarse setting.
	 */
	private String	_accuracy				= "ACCURACY_THREE_KILOMETER";
	/**
	 * While true, location updates are running, and setAccuracy calls activate again.
	 */
	private Boolean _listening				= false;
	private Boolean _activated				= false;
	/**
	 * Set once any permission result is a denial; after that, activate and requestPermission do
	 * nothing.
	 */
	private Boolean _declined				= false;
	/**
	 * The time of the last permission request in milliseconds, which handlePermissions compares
	 * against.
	 */
	private long	_requestTime;

	private SensorManager _sensorManager;
	private Sensor _magnetometer;
	private Sensor _accelerometer;

	private float[] mGravity;
	private float[] mGeomagnetic;

	private float R[] = new float[9];
	private float I[] = new float[9];

	float[] orientation = new float[3];


	public HydraGeolocation(){
	}


	@Override
	public void input( JSONObject json ) throws JSONException {
		String fn = json.getString("fn");
		
		switch( fn ){
			case "init":
				initialize();
				break;
			case "activate":
				activate();
				break;
			case "activateHeading":
				activateHeading();
				break;
			case "stop":
				stop();
				break;
			case "stopHeading":
				stopHeading();
				break;
			case "setAccuracy":
				setAccuracy( json.getString("accuracy") );
				break;
			case "requestLocation":
				requestLocation();
				break;
			case "permission":
				checkPermission( json.getString("_id") );
				break;
			case "requestPermission":
				requestPermission();
				break;
		}
	}
	
	private void initialize(){
		// Must run before any command that uses _locationManager, because setAccuracy and the
		// others dereference it.
		_locationManager = (LocationManager) Modules.ACTIVITY.getSystemService( Context.LOCATION_SERVICE );
		setAccuracy( _accuracy );
	}

	private void requestPermission(){
		if( _declined == false ) {
			// Below API 23 nothing is requested here. Request code 123 tags the permission reply.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
				_requestTime = new Date().getTime();

				int hasPermission 	= Modules.ACTIVITY.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION );
				if( hasPermission != PackageManager.PERMISSION_GRANTED ){

					String[] permissions = new String[]{
							Manifest.permission.ACCESS_FINE_LOCATION
					};

					Modules.ACTIVITY.requestPermissions( permissions, 123 );
				}
			}
		}
	}
	
	private void activate(){

		if( _declined == false ) {
			// _activated is set even while permission is still pending, so that handlePermissions
			// can finish activation once access is granted.
			_activated = true;
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
				_requestTime = new Date().getTime();

				int hasPermission = Modules.ACTIVITY.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION );
				if( hasPermission != PackageManager.PERMISSION_GRANTED ){

					String[] permissions = new String[]{
							Manifest.permission.ACCESS_FINE_LOCATION
					};

					Modules.ACTIVITY.requestPermissions( permissions, 123 );

				} else {
					activateGeo();
				}

			} else {
				activateGeo();
			}
		}
	}


	private void activateGeo(){
		if( _provider != null ){
			// Removing updates first stops a repeated call from registering twice. The
			// subscription uses a 500 ms minimum interval and a 5 m minimum distance. The last
			// known fix and a status with _id "0" are then sent at once.
			_locationManager.removeUpdates( this );
			_locationManager.requestLocationUpdates( _provider, 500, 5, this );
			_listening = true;

			requestLocation();
			checkPermission( "0" );
		}
	}


	private void activateHeading(){

		// Sensors are looked up only once. Without a magnetometer, nothing is registered and no
		// heading is sent.
		if( _magnetometer == null ){
			_sensorManager = (SensorManager)Modules.ACTIVITY.getSystemService( Context.SENSOR_SERVICE );
			if (_sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
				_magnetometer = _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				_accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
		}

		if( _magnetometer != null ){
			_sensorManager.registerListener( this, _magnetometer,SensorManager.SENSOR_DELAY_NORMAL);
			_sensorManager.registerListener( this, _accelerometer,SensorManager.SENSOR_DELAY_NORMAL);
		}
	}


	private void stop(){
		try {
			// Clearing _listening stops a later setAccuracy from restarting updates.
			_activated = false;
			_locationManager.removeUpdates( this );
			_listening = false;

		} catch( SecurityException e ){
		}
	}

	private void stopHeading(){
		if( _magnetometer != null ){
			_sensorManager.unregisterListener( this, _magnetometer );
			_sensorManager.unregisterListener( this, _accelerometer );
		}
	}


	private void requestLocation(){

		// With no provider, setAccuracy and this method are retried every 2000 ms until one is
		// found. Each failed try also sends failError from setAccuracy.
		if( _provider == null ){
			new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
					setAccuracy( _accuracy );
					requestLocation();
				}
			}, 2000);

		} else {
			try {
				Location loc = _locationManager.getLastKnownLocation( _provider );

				// A null last known location means there is no cached fix, and it is reported as
				// failError rather than as an update.
				if( loc == null ) {
					Map<String, Object> output = new HashMap<String, Object>();
					output.put( "jsModule", "Geolocation" );
					output.put("fn", "failError");
					JSInterface.send(output);

				} else {

					Map<String, Object> output = new HashMap<String, Object>();
					output.put( "jsModule", "Geolocation" );
					output.put( "fn", "update" );
					output.put( "lat", loc.getLatitude() );
					output.put( "lng", loc.getLongitude() );
					JSInterface.send( output );
				}

			}  catch( SecurityException e ){

				Map<String, Object> output = new HashMap<String, Object>();
				output.put( "jsModule", "Geolocation" );
				output.put( "fn", "failError" );
				JSInterface.send( output );
			}
		}
	}
	
	
	private void setAccuracy( String accuracy ){
		_accuracy = accuracy;
		
		Criteria criteria = new Criteria();
		
		// An unrecognised name hits default, which falls into the ACCURACY_BEST case and asks for
		// fine accuracy.
		switch( _accuracy ){
			default:
			case "ACCURACY_BEST":
			case "ACCURACY_BEST_NAV":
				criteria.setAccuracy( Criteria.ACCURACY_FINE );
				break;
			
			case "ACCURACY_HUNDRED":
				criteria.setAccuracy( Criteria.ACCURACY_COARSE );
				break;

			case "ACCURACY_THREE_KILOMETER":
			case "ACCURACY_KILOMETER":
				criteria.setAccuracy( Criteria.ACCURACY_COARSE );
				break;
		
			case "ACCURACY_NEAREST_TEN":
				criteria.setAccuracy( Criteria.ACCURACY_FINE );
				break;
		}
		
		criteria.setAltitudeRequired( false );
		criteria.setBearingRequired( false );
		criteria.setCostAllowed( true );
		criteria.setPowerRequirement( Criteria.POWER_LOW );
		// With enabledOnly set to true, only enabled providers are considered, so null means none
		// fits the criteria.
		_provider = _locationManager.getBestProvider( criteria, true );
		
		if( _provider == null ) {
			Map<String, Object> output = new HashMap<String, Object>();
			output.put( "jsModule", "Geolocation" );
			output.put( "fn", "failError" );
			JSInterface.send( output );
		}
		
		// While updates are running, activate subscribes again using the newly chosen provider.
		if( _listening ){
			activate();
		}
	}
	
	private void checkPermission( String _id ){

		String status = "DENIED";

		// The status is ALLOWED only when a provider exists, is enabled and is not "passive". The
		// type field is always "always".
		if( _provider != null ) {
			if( _locationManager.isProviderEnabled( _provider ) == true ){
				if( !_provider.equalsIgnoreCase("passive")) {
					status = "ALLOWED";
				}
			}
		}

		Map<String, Object> output = new HashMap<String, Object>();
		output.put("jsModule", "Geolocation");
		output.put("fn", "permission");
		output.put("_id", _id);
		output.put( "status", status );
		output.put("type", "always");

		JSInterface.send( output );
	}
	
	// Interfaces
	
	@Override
	public void onLocationChanged( Location location ){
		Map<String, Object> output = new HashMap<String, Object>();
		output.put( "jsModule", "Geolocation" );
		output.put( "fn", "update" );
		output.put( "lat", location.getLatitude() );
		output.put( "lng", location.getLongitude() );
		JSInterface.send( output );
	}

	@Override
	public void onProviderDisabled( String s ){
		Map<String, Object> output = new HashMap<String, Object>();
		output.put( "jsModule", "Geolocation" );
		output.put( "fn", "authorization" );
		output.put( "status", "DENIED" );
		JSInterface.send( output );
	}

	@Override
	public void onProviderEnabled( String s ){
		Map<String, Object> output = new HashMap<String, Object>();
		output.put( "jsModule", "Geolocation" );
		output.put( "fn", "authorization" );
		output.put( "status", "ALLOWED" );
		JSInterface.send( output );
	}

	@Override
	public void onStatusChanged( String s, int i, Bundle bundle ){}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			// Keeps the latest values from each sensor; a heading is computed only after both
			// sensors have reported.
			mGravity = event.values;
		}

		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
			mGeomagnetic = event.values;
		}

		if (mGravity != null && mGeomagnetic != null) {

			boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);

			if (success) {
				SensorManager.getOrientation(R, orientation);

				// getOrientation gives azimuth in radians from -π to π. For example, π/2 times
				// about 57.2958 reports a heading of 90 degrees.
				Double rad2deg = 180.0f / Math.PI;

				Double azimuth = orientation[0] * rad2deg;

				Map<String, Object> output = new HashMap<String, Object>();
				output.put("jsModule", "Geolocation");
				output.put("fn", "updateHeading");
				output.put("trueHeading", azimuth);

				JSInterface.send(output);
			}
		}
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {
	}

	// Permission handler

	public void handlePermissions( Boolean activated ){

		long checkTime = new Date().getTime();

		// A result that arrives within 10 ms of the last request sends no authorization message. A
		// later grant while activation is pending chooses a provider and starts updates.
		if(( checkTime - _requestTime) > 10 ){
			Map<String, Object> output = new HashMap<String, Object>();
			output.put( "jsModule", "Geolocation" );
			output.put( "fn", "authorization" );
			output.put( "status", activated ? "ALLOWED" : "DENIED" );
			JSInterface.send( output );

			if( activated && _activated ){
				setAccuracy( _accuracy );
				activateGeo();
			}
		}

		// A denial is kept for the life of this object.
		if( activated == false ) _declined = true;
	}

}
