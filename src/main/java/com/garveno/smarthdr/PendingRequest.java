package com.garveno.smarthdr;

class PendingRequest {
	AdUnit task;
	Object data;
	Callback callback;
	long startTime;
	long endTime;
	int attempts;
	int flags;
}
