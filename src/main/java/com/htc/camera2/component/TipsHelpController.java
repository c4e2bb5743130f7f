/*
 * Counts photos taken and video recordings started, and stores these counts in camera settings. It
 * also counts how often certain capture features are used and broadcasts promotion or suppression
 * actions for the matching help topics. Each photo or recording start first counts one use of the
 * active feature toward suppressing its topic, then checks every still-listed topic of that camera
 * mode for promotion. A topic's stored status is -1 when unset, 1 once promoted and 0 once
 * suppressed. Burst use is counted separately, when the last file of a multi-file capture is
 * saved.
 */
package com.htc.camera2.component;

import android.content.Intent;

import com.htc.camera2.AutoDetectedScene;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.HdrScene;
import com.htc.camera2.effect.HdrVideoScene;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.PanoramaScene;
import com.htc.camera2.effect.SlowMotionScene;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.zoe.IZoeController;

import java.util.ArrayList;
import java.util.HashMap;

// this class is used for Tips&Help
public class TipsHelpController extends CameraComponent {
	public TipsHelpController(HTCCamera cameraActivity) { super("TipsHelpController", false, cameraActivity); }

	/** Broadcast for learn more feature
		BroadcastAction : "com.htc.learnmore.LOG"
		BroadcastExtra =
		        callingApp: "com.htc.camera2"
		        actionCoverage: Topic name
		        actionToDo: 1 / 0
		                    0: Suppression
		                    1: Promotion
	*/
	static private class CameraTopicInfo
	{
		/**
		 * Number of photos taken or videos recorded, depending on mMode, that must be reached
		 * before the topic can be promoted.
		 */
		private int mThreshold;
		/**
		 * Selects which usage counter the threshold is compared with and which capture event
		 * checks the topic for promotion.
		 */
		private CameraMode mMode;
	
		/**
		 * Settings key of the topic status (-1 unset, 1 promoted, 0 suppressed). HDR and VIDEO_HDR
		 * use the same key, so a status written for one is read by the other.
		 */
		private String mPrefTopic;
		/**
		 * Settings key counting uses of the feature; the third use suppresses the topic.
		 */
		private String mPrefCount;
		private String mIntentExtra;

		public CameraTopicInfo(String topic, String count, String intentextra, int threshold, CameraMode mode)
		{
			mPrefTopic = topic;
			mPrefCount = count;
			mIntentExtra = intentextra;
			mThreshold = threshold;
			mMode = mode;
		}
	}

	enum CameraTopic
	{
		BURST,
		PANORAMA,
		ZOE,
		HDR,
		VIDEO_HDR,
		SLOW_MOTION, 
	};

	/**
	 * Filled once by the static initializer and shrunk as topics are suppressed. Because the map
	 * is static, removals affect every instance and are not undone by initializing again.
	 */
	private static HashMap<CameraTopic, CameraTopicInfo> m_TopicList = new HashMap<CameraTopic, CameraTopicInfo>();

	private CameraSettings	        m_Settings;
	private IZoeController          m_ZoeController;
	private IEffectManager	        m_EffectManager;

	private int                     m_PhotoTakenCount;
	private int	                    m_PhotoCount;	// need to count continuous burst photos
	private int	                    m_VideoRecordedCount;


	@Override
	protected void initializeOverride() {
		super.initializeOverride();
		HTCCamera activity = getCameraActivity();
		m_Settings = getSettings();
		m_EffectManager = getUIComponent(IEffectManager.class);
		m_ZoeController = getUIComponent(IZoeController.class);

		// Get the taken photo count
		m_PhotoTakenCount = m_Settings.getInt("pref_photo_taken_count", 0);
		m_VideoRecordedCount = m_Settings.getInt("pref_video_recorded_count", 0);

		// Each transition into TakingPicture counts one photo, then charges one use to the active
		// photo feature. Panorama and HDR scenes are checked before an active Zoe, so at most one
		// topic is charged per shot.
		activity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>() {
				@Override
				public void onPropertyChanged(Property<TakingPictureState> sender, PropertyChangedEventArgs<TakingPictureState> e) {
					if (e.newValue == TakingPictureState.TakingPicture) {
						m_Settings.set("pref_photo_taken_count", ++m_PhotoTakenCount);
						boolean result = false;
						EffectBase scene = null;

						if (m_EffectManager != null)
							scene = m_EffectManager.currentScene.getValue();
						if (scene instanceof PanoramaScene) {
							result = checktoSuppressTopic(CameraTopic.PANORAMA);
							LOG.V(TAG, "suppress panorama result: " + result);
						}
						else if (scene instanceof HdrScene) {
							result = checktoSuppressTopic(CameraTopic.HDR);
							LOG.V(TAG, "suppress HDR result: " + result);
						}
						else if ((m_ZoeController != null) && (m_ZoeController.isZoeActive.getValue())) {
							result = checktoSuppressTopic(CameraTopic.ZOE);
							LOG.V(TAG, "suppress Zoe result: " + result);
						}

						// Promote topic
						ArrayList<CameraTopic> topiclist = new ArrayList<CameraTopic>(m_TopicList.keySet());
						// The key set is copied first because checktoPromoteTopic may remove the
						// topic from the map, which would break iteration over the live key set.
						for (CameraTopic topic : topiclist) {
							if (m_TopicList.get(topic).mMode == CameraMode.Photo)
								checktoPromoteTopic(topic);
						}
					}
				}
		});

		// Mirrors the photo path for video: each Started transition counts a recording, charges
		// slow motion or HDR video according to the current video scene, then checks Video-mode
		// topics.
		activity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>() {
				@Override
				public void onPropertyChanged(Property<RecordingState> sender, PropertyChangedEventArgs<RecordingState> e) {
					if (e.newValue == RecordingState.Started) {
						m_Settings.set("pref_video_recorded_count", ++m_VideoRecordedCount);
						boolean result = false;
						EffectBase scene = null;

						if (m_EffectManager != null)
							scene = m_EffectManager.currentVideoScene.getValue();

						if (scene instanceof SlowMotionScene) {
							result = checktoSuppressTopic(CameraTopic.SLOW_MOTION);
							LOG.V(TAG, "suppress slow motion result: " + result);
						}
						else if (scene instanceof HdrVideoScene) {
							result = checktoSuppressTopic(CameraTopic.VIDEO_HDR);
							LOG.V(TAG, "suppress hdr video result: " + result);
						}

						// Promote topic
						ArrayList<CameraTopic> topiclist = new ArrayList<CameraTopic>(m_TopicList.keySet());
						for (CameraTopic topic : topiclist) {
							if (m_TopicList.get(topic).mMode == CameraMode.Video)
								checktoPromoteTopic(topic);
						}
					}
				}
		});

		// Suppress burst mode when media been save, so don't add suppression in autoDetectedSceneChanged callback
		activity.addEventHandler(HTCCamera.EVENT_MEDIA_SAVED, new EventHandler<MediaSaveEventArgs>() {
				@Override
				public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e) {
					// If not last media in capture, need to add m_PhotoCount
					// to make sure that when the last media is saved, we know that is or isn't use
					// burst mode.
					m_PhotoCount += 1;
					// Example: a 5-frame capture raises m_PhotoCount to 5 by the last save, so
					// BURST is charged once for the whole capture, while a single shot reaches
					// only 1 and is ignored.
					if (e.isLastMediaInCapture) {
						boolean result = false;
						if ((m_PhotoCount > 1) && (getCameraActivity().autoDetectedScene.getValue() == AutoDetectedScene.ContinuousBurst)) {
							result = checktoSuppressTopic(CameraTopic.BURST);
							LOG.V(TAG, "suppress burst mode result: " + result);
						}
						m_PhotoCount = 0;
					}
				}
		});
	}

	@Override
	protected void deinitializeOverride() {
		m_Settings = null;
		m_EffectManager = null;
		m_ZoeController = null;
		super.deinitializeOverride();
	}

	static
	{
		initTopicInfo();
	}

	private static void initTopicInfo()
	{
		m_TopicList.put(CameraTopic.BURST, new CameraTopicInfo("pref_topic_status_burst", "pref_topic_count_burst", "topic_tag-camera-continuous_shots", 20, CameraMode.Photo));
		m_TopicList.put(CameraTopic.PANORAMA, new CameraTopicInfo("pref_topic_status_panorama", "pref_topic_count_panorama", "topic_tag-camera-panoramic", 40, CameraMode.Photo));
		m_TopicList.put(CameraTopic.ZOE, new CameraTopicInfo("pref_topic_status_zoe", "pref_topic_count_zoe", "topic_tag-camera-capture_previous_moments", 10, CameraMode.Photo));
		m_TopicList.put(CameraTopic.HDR, new CameraTopicInfo("pref_topic_status_hdr", "pref_topic_count_hdr", "topic_tag-camera-hdr", 30, CameraMode.Photo));
		m_TopicList.put(CameraTopic.VIDEO_HDR, new CameraTopicInfo("pref_topic_status_hdr", "pref_topic_count_video_hdr", "topic_tag-camera-hdr", 10, CameraMode.Video));
		m_TopicList.put(CameraTopic.SLOW_MOTION, new CameraTopicInfo("pref_topic_statuc_slow_motion", "pref_topic_count_slow_motion", "topic_tag-camera-slow_motion", 5, CameraMode.Video));
	}

	/**
	 * Returns true only when the topic is promoted on this call, which needs the counter to have
	 * reached the threshold and the stored status to still be -1. Example: PANORAMA has threshold
	 * 40, so the 39th photo returns false and the 40th promotes it if unset. After that, status 1
	 * or 0 blocks promotion on every later call.
	 */
	private boolean checktoPromoteTopic(CameraTopic topic)
	{
		boolean result = false;
		if (!m_TopicList.containsKey(topic)) {
			LOG.W(TAG, "promoteTopic() : didn't contain key: " + topic);
			return false;
		}
		else {
			int count = 0;
			if(m_TopicList.get(topic).mMode == CameraMode.Photo)
				count = m_PhotoTakenCount;
			else
				count = m_VideoRecordedCount;
			
			int status = getTopicStatus(topic);
			if ((count < m_TopicList.get(topic).mThreshold) || (status != -1))
			{
				// A topic already marked suppressed, for instance in an earlier session or through
				// the shared HDR status key, is dropped here so it is not checked again.
				if (status == 0) m_TopicList.remove(topic);	// create the situation to m_TopicList is empty
				return false;
			}

			// The status is saved before broadcasting, so a broadcast that throws is only logged
			// and is not retried, because the status is no longer -1.
			setTopicStatus(topic, 1);	// status change to '1' = > promotion
			try {
				sendTopicActionBroadcast(m_TopicList.get(topic).mIntentExtra, 1);
			} catch (RuntimeException e) {
				LOG.E(TAG, "checktoPromoteTopic() - Runtime exception caught", e);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Returns true only on the call that suppresses the topic. Each call adds one to the stored
	 * use count, and at count 3 the status becomes 0, the suppression broadcast is sent and the
	 * topic leaves the map. A promoted topic can still be suppressed, since only status 0 stops
	 * this early.
	 */
	private boolean checktoSuppressTopic(CameraTopic topic)
	{
		boolean result = false;
		if (!m_TopicList.containsKey(topic)) {
			LOG.W(TAG, "suppressTopic() : didn't contain key: " + topic);
		}
		else if (getTopicStatus(topic) == 0) {
			m_TopicList.remove(topic);
		}
		else {
			int count = getTopicCount(topic);
			count++;
			updateTopicCount(topic, count);
			if (count >= 3) {
				setTopicStatus(topic, 0);	// status change to '0' = > suppression

				try {
					sendTopicActionBroadcast(m_TopicList.get(topic).mIntentExtra, 0);
				} catch (RuntimeException e) {
					LOG.E(TAG, "checktoSuppressTopic() - Runtime exception caught", e);
				}
				// Removal comes after the broadcast because the broadcast still reads the intent
				// extra from the map entry.
				m_TopicList.remove(topic);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Sends the help broadcast described above, with actionToDo 1 to promote or 0 to suppress;
	 * both callers catch a RuntimeException from it.
	 */
	private void sendTopicActionBroadcast(String topic, int actionDo)
	{
		HTCCamera activity = getCameraActivity();
		Intent tipshelp = new Intent();
		tipshelp.setAction("com.htc.learnmore.LOG");
		tipshelp.putExtra("callingApp", "com.htc.camera2");
		tipshelp.putExtra("actionCoverage", topic);
		tipshelp.putExtra("actionToDo", actionDo);

		activity.sendBroadcast(tipshelp);
		LOG.V(TAG, "sendTopicActionBroadcast() : topic = " + topic + ", action = " + actionDo);
	}

	/**
	 * Returns -1 when settings are unavailable, which callers treat like an unset status. This
	 * helper and the three below look the topic up in the map, so they must only be called for
	 * topics still present.
	 */
	private int getTopicStatus(CameraTopic topic)
	{
		int status = -1;
		if (m_Settings == null)
			LOG.W(TAG, "getTopicStatus() : m_Settings == null");
		else {
			status = m_Settings.getInt(m_TopicList.get(topic).mPrefTopic, -1);
			LOG.V(TAG, "getTopicStatus : topic = " + topic + ", status = " + status);
		}
		return status;
	}

	private void setTopicStatus(CameraTopic topic, int status) {
		if (m_Settings == null)
			LOG.W(TAG, "setTopicStatus() : m_Settings == null");
		else
			m_Settings.set(m_TopicList.get(topic).mPrefTopic, status);
	}

	/**
	 * Returns 0 when settings are unavailable or no count has been stored yet.
	 */
	private int getTopicCount(CameraTopic topic)
	{
		int count = 0;
		if (m_Settings == null)
			LOG.W(TAG, "getTopicCount() : m_Settings == null");
		else {
			count = m_Settings.getInt(m_TopicList.get(topic).mPrefCount, 0);
			LOG.V(TAG, "getTopicCount : topic = " + topic + ", count = " + count);
		}
		return count;
	}

	private void updateTopicCount(CameraTopic topic, int value) 
	{
		if (m_Settings == null)
			LOG.W(TAG, "updateTopicCount() : m_Settings == null");
		else
			m_Settings.set(m_TopicList.get(topic).mPrefCount, value);
	}
}
