package com.htc.camera2;

import com.htc.camera2.imaging.Size;

import java.util.Arrays;
import java.util.List;

/**
 * Provides video resolution by fixed resolution.
 */
public class FixedVideoResolutionProvider implements IVideoResolutionProvider
{
	/**
	 * Initialize new FixedVideoResolutionProvider.
	 * @param resolution Resolution to return in any condition.
	 */
	public FixedVideoResolutionProvider(Resolution resolution)
	{
		if (resolution == null)
			throw new IllegalArgumentException();
		m_Resolution = resolution;
		// A single-element list is built once, and the same list is returned on every matching
		// call.
		m_ResolutionList = Arrays.asList(resolution);
	}
	
	/**
	 * Get size of preview from given resolution.
	 * @param cameraType Type of requesting camera.
	 * @param resolution Video resolution.
	 * @return Size of preview. Null means cannot get preview size.
	 */
	@Override
	public Size getPreviewSize(CameraType cameraType, Resolution resolution)
	{
		// This compares references, so a distinct Resolution with equal values gets null.
		if (resolution == m_Resolution)
			return new Size(resolution.width, resolution.height);
		return null;
	}

	/**
	 * Select most suitable resolution.
	 * @param cameraType Type of requesting camera.
	 * @param availableResolutions List of available resolutions.
	 * @param defaultResolution Default resolution.
	 * @param options Options of resolution.
	 * @return Resolution to use. Null means have no valid resolution.
	 */
	@Override
	public Resolution getResolution(CameraType cameraType, List<Resolution> availableResolutions, Resolution defaultResolution, ResolutionOptions options)
	{
		// The available list and the default resolution are ignored. Only the fixed resolution is
		// offered, and only if it matches options.
		if (ResolutionOptions.match(options, m_Resolution))
			return m_Resolution;
		LOG.E("FixedVideoResolutionProvider", "getResolution() - Resolution " + m_Resolution + " does not match " + options);
		return null;
	}

	/**
	 * Get available resolution list.
	 * @param cameraType Type of requesting camera.
	 * @param options Options of resolution.
	 * @return Resolution list. Null means have no available resolution.
	 */
	@Override
	public List<Resolution> getResolutionList(CameraType cameraType, ResolutionOptions options)
	{
		if (ResolutionOptions.match(options, m_Resolution))
			return m_ResolutionList;
		LOG.E("FixedVideoResolutionProvider", "getResolutionList() - Resolution " + m_Resolution + " does not match " + options);
		return null;
	}
	
	/**
	 * Get settings key for specific camera type.
	 * @param cameraType Type of requesting camera.
	 * @return Settings key. Null means do not restore resolution setting.
	 */
	@Override
	public String getResolutionSettingsKey(CameraType cameraType)
	{
		// Null here means the chosen resolution is never saved to or restored from settings.
		return null;
	}
	
	/**
	 * Get limited duration of video input from this provider.
	 * <c>Duration.INFINITE</c> means no limit.
	 * @return Limited duration of video input.
	 */
	@Override
	public Duration getLimitedDuration()
	{
		// A fixed resolution places no limit on recording length.
		return Duration.INFINITE;
	}
	
	
	// Private members.
	private final Resolution m_Resolution;
	private final List<Resolution> m_ResolutionList;
}
