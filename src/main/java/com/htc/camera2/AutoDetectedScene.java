/*
 * Enumerates the eighteen scene and shot kinds, from None to Text, that a detection result can
 * take.
 */
package com.htc.camera2;

/**
 * Represent auto-detection result.
 */
public enum AutoDetectedScene
{
	None,
	FiveShots,
	Hdr,
	Group,
	ContinuousBurst,
	AutoHdrContinuousBurst,
	Wdr,
	Beauty,
	Normal,
	Landscape,
	Macro,
	Snowscape,
	Lowlight,
	Backlight,
	Portrait,
	LowlightPortrait,
	PortraitBacklight,
	Text
}
