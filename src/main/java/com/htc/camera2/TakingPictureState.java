package com.htc.camera2;

/**
 * Taking Picture State.
 */
public enum TakingPictureState
{
    // Preparing for taking picture - Preview stream may not be ready.
    Preparing,

    // Preparation was ready - Preview stream was ready but no taking-picture request.
    Ready,

    // The delay timer was ticking.
    Starting,

    // A taking-picture request was issued.
    TakingPicture,

    // In processing current taken picture.
    Processing,

    // Stop preview and show the last taken picture.
    Reviewing,
}
