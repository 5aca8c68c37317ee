// Stand-in for the Amazon in-app purchasing SDK (not served here): the members the app calls.
package com.amazon.device.iap.model;

/** The status of an answer (one enum here for the SDK's per-response ones). */
public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
