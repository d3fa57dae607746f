package com.garveno.smarthdr;

/*
 * Completion state of a requested operation, or "pending"
 * while it is still in progress.
 */
enum RequestState
{
	/**
	 * Declaration order fixes ordinal(); reordering changes those values.
	 */
	INACTIVE,
	PENDING,
	COMPLETED;
}
