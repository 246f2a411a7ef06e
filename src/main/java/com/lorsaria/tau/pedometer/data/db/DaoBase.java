/*
 * Base for data-access classes, holding a database helper that subclasses assign.
 */
package com.lorsaria.tau.pedometer.data.db;

import com.lorsaria.tau.pedometer.store.WalkDatabase;

public class DaoBase {
	protected WalkDatabase helper;
}
