/*
 * Declares an empty class with no members or behaviour.
 */
package com.ralmefen.app.ui.nav;

public class NavigationDrawerFragment { }
