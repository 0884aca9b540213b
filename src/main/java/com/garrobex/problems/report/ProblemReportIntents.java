/*
 * Builds the intent that starts the problem report flow, carrying this app's label and package
 * name as extras.
 */
package com.garrobex.problems.report;

import android.content.Context;
import android.content.Intent;

/**
 * Provides intents used to launch the problem report flow.
 */
public final class ProblemReportIntents {

  public static Intent createProblemReportIntent(Context context) {

    return buildProblemReportIntent(context);
  }

  private static Intent buildProblemReportIntent(Context context) {

    String appName = context.getString(context.getApplicationInfo().labelRes);

    String packageName = context.getPackageName();

    Intent intent = new Intent("com.garrobex.infrastructure.problems.action.REPORT_PROBLEM");

    intent.putExtra("com.garrobex.infrastructure.problems.extra.APP_NAME", appName);

    intent.putExtra("com.garrobex.infrastructure.problems.extra.PACKAGE_NAME", packageName);

    // setFlags replaces any earlier flags. NEW_TASK lets a non-activity context start the intent,
    // and the added flags clear that task and keep it out of recents and history.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

    return intent;
  }
}
