package com.htc.camera2;

// Base state of UI.
public enum UIState
{
    // UI was closed.
    Closed,

    // UI is closing.
    Closing,

    // UI was opened.
    Opened,

    // UI is opening.
    Opening,
}
