/*
 * Declares operations to read and change a device's language and region, and to list the supported
 * values.
 */
package com.torlelin.device;

import java.util.List;

public interface IDeviceLanguageAndRegion {
	void setDeviceRegion(String region);

	void setDeviceLanguage(String language);

	String getDeviceLanguage();

	String getDeviceRegion();

	List<String> getDeviceSupportedLanguages();

	List<String> getDeviceSupportedRegions();
}
