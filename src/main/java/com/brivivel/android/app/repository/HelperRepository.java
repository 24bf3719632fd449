package com.brivivel.android.app.repository;

import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.persistance.BriefcaseHelper;

import javax.inject.Inject;

/**
 * Bundles the helpers that adapters and bookmark controllers need, so they take one argument.
 */
public class HelperRepository {
    @Inject public BriefcaseHelper briefcaseHelper;
    @Inject public KeenHelper keenHelper;
    @Inject public ReminderHelper reminderHelper;
}
