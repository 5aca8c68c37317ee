package com.altero.pugpig.net.auth;

/** Whether a server provider is idle or waiting for the server. */
public enum AuthState { Idle, Busy }
