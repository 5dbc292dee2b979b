/*
 * Wraps a native vehicle-diagnostics library: most methods are native, and the final Java methods
 * below turn the text the private natives return into arrays, lists, DeviceInfo and TestSpec
 * objects. Fields inside a record are separated by ";" and records by "\r". Parsing uses
 * String.split, which drops trailing empty fields, so a record ending in empty fields counts as
 * shorter than it looks. An empty native string gives an empty result everywhere except
 * getInitCommandSets.
 */
package com.valroza.toyota;

import app.ui.DeviceInfo;
import app.ui.TestSpec;

import java.util.ArrayList;
import java.util.Collections;

public class ECU {

	public native String getVehicleSpec();
	public static native int getLicenseStatus();
	public static native void setLicenseData(String email, String key, String appID, String appName);
	public static native double getLitersPer100km(double speed, double vazMpl);
	public static native String fixIPAddress(String IP);

	public native int getParameterID(int index);
	
	public native String getVIN();
	public native String getCalibrationID();
	public native boolean isDTCSupported();
	public native boolean isDTCReaded();
	public native boolean isActiveTestsSupported();
	public native String getDTCString();
	public native String getDTCCode(int index);
	public native String getDTCDescription(int index);
	public native boolean getMILLamp();
	public native String getModelCode();
	public native String getModelName();
	public native String getEngineName();
	public native int getEngineCylindersCount();
	public native int getEngineDisplacement();
	public native double getLitersPerHour();
	public native void clearDTCLists();
	
	/**
	 * These private natives return raw delimited text; being private, they are reached only
	 * through the parsing methods of this class.
	 */
	private native String getChartSensorsString();
	private native String getClearDTCStrings();
	private native String getCurrentDTCStrings();
	private native String getElementByIDString(int id);
	private native String getFreezeDTCStrings();
	private native String getFreezeFrameString(int index);
	private native String getHistoryDTCStrings();
	private native String getInitializationStrings();
	private native String getPendingDTCStrings();
	private native String getReadDTCStrings();
	private native String getUtilityStrings();
	private native String getVehicleInfoStrings();
	public native String getSendForStandardPIDs();
	public native String getSendForExtendedPIDs();
	public native String getSendForStopTest();
	public native String getSendForTestID(int id, int mode);
	private native String getSupportedActiveTestsString();
	private native String getSupportedFreezeFrameString();
	private native String getSupportedSensorsString();
	private native String getSupportedPIDsStrings();
	public native String getValueForTestID(int id, int mode);

	public native int getDashboardMode();
	public native void setDTCReaded(boolean readed);
	public native void setModelAndEngineNameAuto();
		
	public native int selectECU(int address, int busip);
	public native void setupCANProtocol(boolean user0_system1);
	public native void setupStandardPIDs();
	public native void setupExtendedPIDs();
	public native void done();

	public native int getVolumeUnits();
	public native void setVolumeUnits(int units);
	public native int getTemperatureUnits();
	public native void setTemperatureUnits(int units);
	public native int getSpeedUnits();
	public native void setSpeedUnits(int units);
	public native int getFuelEconomyUnits();
	public native void setFuelEconomyUnits(int units);
	public native void setTorqueUnits(int units);
	public native int getDistanceUnits();
	public native void setDistanceUnits(int units);
	
	public native void setRPM(double RPM);
	public native void setMAP(double MAP);
	public native void setMAF(double MAF);
	public native void setIntakeAirTemp(double TintakeCelsius);
	public native void setInjectorPulseWidth(double width);
	public native void setCalcLoad(double load);

	public native void setInjectionPerRevolution(double in);
	public native void setVolumetricEfficiency(double ve);
	public native void setStoichiometricFactor(double sf);
	public native void setInjectorPerformance(double ip);
	public native void setEngineDisplacement(double displacement);
	public native void setCylindersCount(double count);
	public native void setFuelConsumptionTechnique(int fuelMapID);
	public native void setEngineLoadCoefficient(double koff);
	
	public native void compilePID(String name, String formula);
	public native int getCompilePIDStatus();
	 
	/**
	 * Splits on ";" and parses each piece, so "3;7" gives {3, 7} and "" gives a zero-length array.
	 * Unlike the DTC lists, a piece that is not a number is not skipped: it throws
	 * NumberFormatException out of the call.
	 */
	public final int[] getUtilityIds() {
		String str = getUtilityStrings();
		int[] ids;
		if (str.length() == 0) {
			ids = new int[0];
			return ids;
		}
		String[] ss = str.split(";");
		ids = new int[ss.length];
		for (int i = 0; i < ss.length; i++)
			ids[i] = Integer.parseInt(ss[i]);
		return ids;
	}
	/**
	 * A record needs seven ";" fields: label, address, deviceType, uuid, a connected flag, a field
	 * not stored, and a numeric signalStrength. Only "1" in the flag field sets connected to true.
	 * "a;b;c;d;1;;" splits to five pieces because split drops the trailing empties, so index 5 or
	 * 6 throws ArrayIndexOutOfBoundsException. A non-number in field 6 throws
	 * NumberFormatException.
	 */
	public final DeviceInfo getSensor(int id) {
		DeviceInfo se = new DeviceInfo();
		String str = getElementByIDString(id);
		// An empty record gives a DeviceInfo with all fields at their defaults.
		if (str.length() == 0)  
			return se;	
	   	String[] ss =str.split(";");
   		se.label = ss[0];
		se.address = ss[1];
   		se.deviceType =  ss[2];
   		se.uuid = ss[3];
    	se.connected =  ss[4].equals("1");
    	ss[5].equals("1");
    	se.signalStrength  = Integer.parseInt(ss[6]);
	    return se;
	}
	/**
	 * Each "\r"-separated record is parsed with the same seven-field layout as getSensor.
	 * "A;...\rB;..." gives two entries, and one malformed record throws and discards the whole
	 * list.
	 */
	public final ArrayList<DeviceInfo> getChartSensors() {
		ArrayList<DeviceInfo> result = new ArrayList<DeviceInfo>();
		String str = getChartSensorsString();
		if (str.length() == 0) 
			return result;	
    	String[] ssr =str.split("\r");
    	for (String s : ssr) {
	    	String[] ss =s.split(";");
    		DeviceInfo se = new DeviceInfo();
    		se.label = ss[0];
    		se.address = ss[1];
    		se.deviceType =  ss[2];
    		se.uuid = ss[3];
    		se.connected =  ss[4].equals("1");
    		ss[5].equals("1");
    		se.signalStrength  = Integer.parseInt(ss[6]);
    		result.add(se);
    	}
    	return result;
	}	
	/**
	 * Codes stay strings and are not checked. Empty entries in the middle are kept, so "a;;b"
	 * gives ["a", "", "b"], while "a;b;" gives only ["a", "b"].
	 */
	public final ArrayList<String> getClearDTCs() {
		ArrayList<String> result = new ArrayList<String>();
    	String str =  getClearDTCStrings();
		if (str.length() == 0)
	    	return result;	
    	String[] ss = str.split(";");
    	Collections.addAll(result, ss);
    	return result;
	}	
	/**
	 * Pieces that parse become Integers and the rest are dropped, so "12;x;7" gives [12, 7]. An
	 * all-invalid string gives an empty list rather than an error.
	 */
	public final ArrayList<Integer> getCurrentDTCs() {
		ArrayList<Integer> result = new ArrayList<Integer>();
    	String str =  getCurrentDTCStrings();
		if (str.length() == 0)
	    	return result;	
    	String[] ss = str.split(";");
    	for(String s: ss) {
    		try {
    			result.add(Integer.parseInt(s));
    		} catch (NumberFormatException nfe) {} // entries that are not numbers are skipped
    	}
    	return result;
	}	
	/**
	 * There is no empty-string guard here: "" splits to one empty record, so the result is one
	 * inner list holding a single empty string. "A;B\rC" gives [[A, B], [C]], one inner list per
	 * "\r" record, in order.
	 */
	public final ArrayList<ArrayList<String>> getInitCommandSets() {
		ArrayList<ArrayList<String>> go = new ArrayList<ArrayList<String>>();
		String str = getInitializationStrings();
		String[] ssr = str.split("\r");
		for (String srt0 : ssr) {
			String[] ss = srt0.split(";");
			ArrayList<String> gi = new ArrayList<String>();
			Collections.addAll(gi, ss);
			go.add(gi);
		}
		return go;
	}	
	/**
	 * Parses the same way as getCurrentDTCs, so non-numeric pieces are skipped, not reported.
	 */
	public final ArrayList<Integer> getPendingDTCs() {
		ArrayList<Integer> result = new ArrayList<Integer>();
    	String str =  getPendingDTCStrings();
		if (str.length() == 0)
	    	return result;	
    	String[] ss = str.split(";");
    	for(String s: ss) {
    		try {
    			result.add(Integer.parseInt(s));
    		} catch (NumberFormatException nfe) {} // entries that are not numbers are skipped
    	}
       	return result;
	}	
	/**
	 * Parses the same way as getClearDTCs: raw string entries, with trailing empty entries
	 * dropped.
	 */
	public final ArrayList<String> getReadDTCs() {
		ArrayList<String> result = new ArrayList<String>();
    	String str =  getReadDTCStrings();
		if (str.length() == 0)
	    	return result;	
    	String[] ss = str.split(";");
    	Collections.addAll(result, ss);
    	return result;
	}	
	/**
	 * Parses the same way as getCurrentDTCs, skipping pieces that are not integers.
	 */
	public final ArrayList<Integer> getHistoryDTCs() {
		ArrayList<Integer> result = new ArrayList<Integer>();
    	String str =  getHistoryDTCStrings();
		if (str.length() == 0)
	    	return result;	
    	String[] ss = str.split(";");
    	for(String s: ss) {
    		try {
    			result.add(Integer.parseInt(s));
    		} catch (NumberFormatException nfe) {} // entries that are not numbers are skipped
        }
    	return result;
	}	
	/**
	 * The index goes straight to the native call and is not range-checked here. Fields come back
	 * as unparsed strings.
	 */
	public final ArrayList<String> getFreezeFrame(int id) {
		ArrayList<String> result = new ArrayList<String>();
    	String str =  getFreezeFrameString(id);
		if (str.length() == 0)
	    	return result;	
    	String[] ss = str.split(";");
    	Collections.addAll(result, ss);
    	return result;
	}	
	/**
	 * Parses the same way as getCurrentDTCs. Values that fail parsing vanish, so the list size can
	 * be smaller than the number of ";" pieces.
	 */
	public final ArrayList<Integer> getFreezeDTCs() {
		ArrayList<Integer> result = new ArrayList<Integer>();
    	String str = getFreezeDTCStrings();
    	if (str.length() == 0)
	    	return result;	
    	String[] ss = str.split(";");
    	for(String s: ss) {
    		try {
    			result.add(Integer.parseInt(s));
    		} catch (NumberFormatException nfe) {} // entries that are not numbers are skipped
	    }
    	return result;
	}	
	/**
	 * Each "\r" record uses the seven-field DeviceInfo layout described at getSensor. Any short or
	 * non-numeric record aborts the whole call.
	 */
	public final ArrayList<DeviceInfo> getSupportedFreezeFrame() {
		ArrayList<DeviceInfo> result = new ArrayList<DeviceInfo>();
    	String str  = getSupportedFreezeFrameString();
		if (str.length() == 0)
	    	return result;
		String[] ssr =str.split("\r");
    	for (String s : ssr) {
	    	String[] ss = s.split(";");
    		DeviceInfo se = new DeviceInfo();
    		se.label = ss[0];
    		se.address = ss[1];
    		se.deviceType =  ss[2];
    		se.uuid = ss[3];
    		se.connected =  ss[4].equals("1");
    		ss[5].equals("1");
    		se.signalStrength  = Integer.parseInt(ss[6]);
    		result.add(se);
    	}
		return result;
	}
	/**
	 * Same record layout and failure behaviour as getSupportedFreezeFrame, over the
	 * supported-sensors text.
	 */
	public final ArrayList<DeviceInfo> getSupportedSensors() {
		ArrayList<DeviceInfo> result = new ArrayList<DeviceInfo>();
    	String str = getSupportedSensorsString();
		if (str.length() == 0)
	    	return result;
    	String[] ssr =str.split("\r");
    	for (String s : ssr) {
	    	String[] ss =s.split(";");
    		DeviceInfo se = new DeviceInfo();
    		se.label = ss[0];
    		se.address = ss[1];
    		se.deviceType =  ss[2];
    		se.uuid = ss[3];
    		se.connected =  ss[4].equals("1");
    		ss[5].equals("1");
    		se.signalStrength  = Integer.parseInt(ss[6]);
    		result.add(se);
    	}
    	return result;
	}	
	/**
	 * Entries are returned as strings in native order, and nothing here removes duplicates.
	 */
	public final ArrayList<String> getSupportedPIDs() {
		ArrayList<String> result = new ArrayList<String>();
    	String  str  = getSupportedPIDsStrings();
    	if (str.length() == 0)
    		return result;
    	String[] ss = str.split(";");
    	Collections.addAll(result, ss);
    	return result;
	}	
	/**
	 * Each "\r"-separated record needs at least nine ";" fields: name, description, then numeric
	 * testId, mode and value, a field not stored, and numeric warningCount, firstDuration and
	 * secondDuration. A short record or a non-number throws and the whole call fails.
	 */
	public final ArrayList<TestSpec> getSupportedActiveTests() {
		ArrayList<TestSpec> go =new ArrayList<TestSpec>();
    	String  str  = getSupportedActiveTestsString();
    	if (str.length() == 0)
	    	return go;
    	// For example, "A;B;5;2;1;0;3;100;200" yields testId 5, mode 2, value 1, warningCount 3,
    	// firstDuration 100 and secondDuration 200.
    	String[] ssr = str.split("\r");
    	for (String s : ssr) {
    		String[] ss = s.split(";");
    		TestSpec ts = new TestSpec();
    		ts.name = ss[0];
    		ts.description = ss[1];
    		ts.testId = Integer.parseInt(ss[2]);
    		ts.mode = Integer.parseInt(ss[3]);
    		ts.value = Integer.parseInt(ss[4]);
    		ss[5].equals("1");
    		ts.warningCount = Integer.parseInt(ss[6]);
    		ts.firstDuration = Integer.parseInt(ss[7]);
    		ts.secondDuration = Integer.parseInt(ss[8]);
    		go.add(ts);
    	}
    	return go;
	}	
	/**
	 * Splits on ";" only, so any "\r" inside the text stays inside an entry.
	 */
	public final ArrayList<String> getVehicleInfo() {
		ArrayList<String> result = new ArrayList<String>();
    	String  str  = getVehicleInfoStrings();
    	if (str.length() == 0)
    		return result;
    	String[] ss = str.split(";");
        Collections.addAll(result, ss);
    	return result;
	}			
}
