/*
 * Callback that receives the request code, result code and result data of a remotely started
 * activity.
 */
package com.garrobex.hybridagentclient;

import android.content.Intent;

public abstract interface ActivityResultListener {

  public abstract void onActivityResult(int requestCode, int resultCode,
                                        Intent data);
}
