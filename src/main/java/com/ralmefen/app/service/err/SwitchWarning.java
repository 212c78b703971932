/*
 * Empty VolleyError subclass, so error handlers can recognise this case by its type.
 */
package com.ralmefen.app.service.err;

import com.android.volley.VolleyError;

@SuppressWarnings("serial")
public class SwitchWarning extends VolleyError
{

}
