package net.telronix.altynasyr.android.MobileTV.app;

/**
 * Picture scaling modes; the two AR_ values force a fixed ratio.
 */
public enum AspectRatio {
	FIT,		// fits image inside view of any aspect ratio
	FILL,		// centers image and crops one dimension to fit view
	AR_169,		// 16:9
	AR_43		// 4:3
}
