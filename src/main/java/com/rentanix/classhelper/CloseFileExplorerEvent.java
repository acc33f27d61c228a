package com.rentanix.classhelper;

/** EventBus event: open file explorers close themselves. */
public class CloseFileExplorerEvent {
}
