// Part of the ONE store IAP stand-in (see IapPlugin): how a request is run.
package com.skplanet.dodo;

public enum ProcessType { BACKGROUND_ONLY }
