/*
 * Holds the linked camera's values as plain, non-volatile public static Strings that CameraApi
 * writes and the screens read. CameraApi.apply sets them by reflection, looking each field up by
 * the name written in its key tables, so a field's name is part of the mapping from the camera's
 * answer keys. Each setting has a value field and an options field named with "Options" appended.
 * reset nulls every field; CameraApi.disconnect calls it and then puts lastFile back, so the
 * newest file outlives a disconnect.
 */
package com.zenlavik.camerastatus;

import com.zenlavik.mediainfo.MediaFileInfo;

/**
 * Process-wide state of the connected camera. CameraApi fills the fields while it links to the
 * camera and after each command; the screens read them. Every value is null until it is known.
 */
public class AppState {

    /** The camera's identity: chip family, model name and firmware version. */
    public static String chipset;
    /**
     * Filled from the answer keys "model" and "firmware"; the chip family comes from "chipset".
     * Renaming one of these fields breaks that mapping, and apply only prints the lookup failure.
     */
    public static String modelName;
    public static String firmwareVersion;

    /** Status the camera reports: battery level, SD card state, free record time, free photos and free space. */
    public static String batteryLevel;
    /**
     * Filled from "sd_card"; the status values are stored as the camera sends them and are never
     * parsed into numbers here.
     */
    public static String sdCardState;
    public static String videoFree;
    public static String photoFree;
    public static String freeSpace;

    /** Work mode and recording state. */
    public static String mode;
    /**
     * mode comes from the answer key "mode" and cameraState from "state", through the same
     * reflective copy.
     */
    public static String cameraState;

    /** The link: camera address, its network's SSID, its file root and the companion file tag. */
    public static String cameraHost;
    /**
     * cameraHost is set by CameraApi.connect before any request, because every URL is built from
     * it. cameraSsid is in no key table; CameraApi.saveSsid fills it from savedSsid when the
     * camera is a client of the phone's hotspot and it is still empty.
     */
    public static String cameraSsid;
    /**
     * cameraRootPath comes from "root" and companionTag from "companion_tag".
     */
    public static String cameraRootPath;
    public static String companionTag;

    /** The camera's own Wi-Fi credentials. */
    public static String savedSsid;
    /**
     * Filled from "wifi_ssid" and "wifi_password"; saveSsid falls back to savedSsid when
     * cameraSsid is empty.
     */
    public static String savedPassword;

    /** Features the camera offers (non-null when offered). */
    public static String timeEnabled;
    /**
     * apply sets all three each time an answer carries a "features" line: "on" when the list names
     * clock, reset or wifi_mode respectively, otherwise null. So a later list that leaves one out
     * clears it.
     */
    public static String resetEnabled;
    public static String wifiModeSupported;

    /** The newest recorded, captured or snapped file. */
    public static MediaFileInfo lastFile;

    /** Video settings: value and options (";"-joined, as the camera reports them). */
    public static String pipStyle;
    /**
     * CameraApi maps "pip_style" to pipStyle and "pip_style.options" to pipStyleOptions by
     * appending "Options", so each options field must keep exactly that name.
     */
    public static String pipStyleOptions;
    public static String videoResolution;
    public static String videoResolutionOptions;
    public static String videoQuality;
    public static String videoQualityOptions;
    /**
     * Filled from "video_timelapse"; likewise cyclic comes from "video_cyclic" and motionDet from
     * "video_motion_det".
     */
    public static String timelapse;
    public static String timelapseOptions;
    public static String videoSlowmotion;
    public static String videoSlowmotionOptions;
    public static String cyclic;
    public static String cyclicOptions;
    public static String videoAudio;
    public static String videoAudioOptions;
    public static String videoHdr;
    public static String videoHdrOptions;
    public static String motionDet;
    public static String motionDetOptions;
    public static String liveResolution;
    public static String liveResolutionOptions;
    public static String autoRecord;
    public static String autoRecordOptions;
    public static String videoStamp;
    public static String videoStampOptions;
    public static String videoDatePrint;
    public static String videoDatePrintOptions;
    public static String videoLock;
    public static String videoLockOptions;

    /** Photo settings: value and options. */
    public static String photoResolution;
    public static String photoResolutionOptions;
    public static String photoSelftimer;
    public static String photoSelftimerOptions;
    public static String continueShot;
    public static String continueShotOptions;
    public static String photoQuality;
    public static String photoQualityOptions;
    public static String photoTimelapse;
    public static String photoTimelapseOptions;
    public static String photoStamp;
    public static String photoStampOptions;
    public static String captureMode;
    public static String captureModeOptions;

    /** Image settings: value and options. */
    public static String color;
    public static String colorOptions;
    public static String videoEv;
    public static String videoEvOptions;
    public static String wb;
    public static String wbOptions;
    public static String sharpness;
    public static String sharpnessOptions;
    public static String iso;
    public static String isoOptions;
    /**
     * Filled from "sensor_sensitivity", which CameraApi lists among the video keys although the
     * field is kept here.
     */
    public static String sensorSensitivity;
    public static String sensorSensitivityOptions;
    public static String sensorRotate;
    public static String sensorRotateOptions;

    /** Device settings: value and options. */
    public static String parkingMonitor;
    public static String parkingMonitorOptions;
    public static String gps;
    public static String gpsOptions;
    public static String gpsVoice;
    public static String gpsVoiceOptions;
    public static String fcws;
    public static String fcwsOptions;
    public static String ldws;
    public static String ldwsOptions;
    public static String backlight;
    public static String backlightOptions;
    public static String autoPoweroff;
    public static String autoPoweroffOptions;
    public static String tvMode;
    public static String tvModeOptions;
    public static String language;
    public static String languageOptions;
    /**
     * Filled from the "wifi_mode" setting; wifiModeSupported tells whether the camera offers it.
     */
    public static String wifiMode;
    public static String wifiModeOptions;

    /** Clears every value (null), as before the first link. */
    public static void reset() {
        // Every field must be cleared here; one left out would keep the old camera's value after
        // CameraApi.disconnect.
        chipset = null;
        modelName = null;
        firmwareVersion = null;

        batteryLevel = null;
        sdCardState = null;
        videoFree = null;
        photoFree = null;
        freeSpace = null;

        mode = null;
        cameraState = null;

        cameraHost = null;
        cameraSsid = null;
        cameraRootPath = null;
        companionTag = null;

        savedSsid = null;
        savedPassword = null;

        timeEnabled = null;
        resetEnabled = null;
        wifiModeSupported = null;

        // Cleared here, but CameraApi.disconnect saves the value before calling reset and restores
        // it afterwards.
        lastFile = null;

        pipStyle = null;
        pipStyleOptions = null;
        videoResolution = null;
        videoResolutionOptions = null;
        videoQuality = null;
        videoQualityOptions = null;
        timelapse = null;
        timelapseOptions = null;
        videoSlowmotion = null;
        videoSlowmotionOptions = null;
        cyclic = null;
        cyclicOptions = null;
        videoAudio = null;
        videoAudioOptions = null;
        videoHdr = null;
        videoHdrOptions = null;
        motionDet = null;
        motionDetOptions = null;
        liveResolution = null;
        liveResolutionOptions = null;
        autoRecord = null;
        autoRecordOptions = null;
        videoStamp = null;
        videoStampOptions = null;
        videoDatePrint = null;
        videoDatePrintOptions = null;
        videoLock = null;
        videoLockOptions = null;

        photoResolution = null;
        photoResolutionOptions = null;
        photoSelftimer = null;
        photoSelftimerOptions = null;
        continueShot = null;
        continueShotOptions = null;
        photoQuality = null;
        photoQualityOptions = null;
        photoTimelapse = null;
        photoTimelapseOptions = null;
        photoStamp = null;
        photoStampOptions = null;
        captureMode = null;
        captureModeOptions = null;

        color = null;
        colorOptions = null;
        videoEv = null;
        videoEvOptions = null;
        wb = null;
        wbOptions = null;
        sharpness = null;
        sharpnessOptions = null;
        iso = null;
        isoOptions = null;
        sensorSensitivity = null;
        sensorSensitivityOptions = null;
        sensorRotate = null;
        sensorRotateOptions = null;

        parkingMonitor = null;
        parkingMonitorOptions = null;
        gps = null;
        gpsOptions = null;
        gpsVoice = null;
        gpsVoiceOptions = null;
        fcws = null;
        fcwsOptions = null;
        ldws = null;
        ldwsOptions = null;
        backlight = null;
        backlightOptions = null;
        autoPoweroff = null;
        autoPoweroffOptions = null;
        tvMode = null;
        tvModeOptions = null;
        language = null;
        languageOptions = null;
        wifiMode = null;
        wifiModeOptions = null;
    }
}
