package se.branefen.gpsorienteringrun;

class SyncDeviceListener implements b.b.b.p.w {

    final SynchronizeDeviceActivity activity;

    SyncDeviceListener(SynchronizeDeviceActivity act) {
        activity = act;
    }

    @Override
    public void a(b.b.b.p.c dataSnapshot) {
        SharedFilesStore store = new SharedFilesStore(activity.getApplicationContext());
        String code;
        for (b.b.b.p.c offlineEntry:dataSnapshot.b()) {
            if (offlineEntry.a("code").a()) {
                // An entry without a code child gets an empty code.
                code = offlineEntry.a("code").e().toString();
            } else {
                code = "";
            }
            // Only courses the store already knows are listed, and entries whose key appears in
            // updateList are skipped.
            if (store.isCourseKnown(code)) {
                String name = offlineEntry.c();
                if (!store.updateList.contains(name)) {
                    activity.courseItems.add(new CourseListItem(
                            activity, false, 8, store.isKnownAny(code), false, code, ""));
                }

            }
        }

            // The list is refreshed both here and on a database error, so the screen updates
            // either way.
            activity.refreshList();
    }

    @Override
    public void a(b.b.b.p.d databaseError) {
         databaseError.b();
        activity.refreshList();
    }
}
