package com.example.delhi_searchoffline;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric, not app code: its own shadow of ZoomButtonsController skips the
 * constructor, so osmdroid's zoom controls would be null. This shadow implements nothing, so the
 * real controller is built.
 */
@Implements(ZoomButtonsController.class)
public class RealZoomButtonsController {
}
