/*
 * Checks three comparators by sorting small lists built in memory and comparing the resulting id
 * order as a string. Task and Award objects are made with only the fields the comparators read, so
 * each test shows how those fields alone decide the order.
 */
package me.ixroza.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubserver.AppTestRunner;
import org.robolectric.annotation.Config;

/**
 * AppTestRunner clears the app's static singletons and resets the stub server's clock before each
 * test, and the plain Application skips the app's own start-up.
 */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class ComparatorsTest {

    private static Task task(long id, int listorder, int status) {
        Task t = new Task();
        t.setId(id);
        t.setListorder(listorder);
        t.setStatus(status);
        return t;
    }

    private static List<Long> ids(List<Task> tasks) {
        List<Long> ids = new ArrayList<Long>();
        for (Task t : tasks) ids.add(t.getId());
        return ids;
    }

    @Test
    public void tasksGoBySmallestListorderFirst() {
        List<Task> tasks = new ArrayList<Task>();
        tasks.add(task(1, 40, 0));
        tasks.add(task(2, 10, 0));
        tasks.add(task(3, 25, 0));
        Collections.sort(tasks, new TaskComparator());
        // The listorder values 10, 25 and 40 put ids 2, 3 and 1 in that order, smallest first.
        assertEquals("[2, 3, 1]", ids(tasks).toString());
    }

    @Test
    public void specialGridPutsReadyTasksFirst() {
        List<Task> tasks = new ArrayList<Task>();
        tasks.add(task(1, 1, 10));
        tasks.add(task(2, 5, 20));
        tasks.add(task(3, 2, 25));
        tasks.add(task(4, 3, 0));
        Collections.sort(tasks, new TaskSortComparator());
        // Status outranks listorder here: task 2 (status 20, listorder 5) comes before task 1
        // (status 10, listorder 1). Task 4, with status 0, leads and task 3, with status 25, ends
        // the list.
        assertEquals("[4, 2, 1, 3]", ids(tasks).toString());
    }

    @Test
    public void claimableAwardsComeFirstAndClaimedLast() throws Exception {
        List<Award> awards = new ArrayList<Award>();
        awards.add(new Award(new JSONObject("{\"id\":1,\"status\":-9}")));
        awards.add(new Award(new JSONObject("{\"id\":2,\"status\":0}")));
        awards.add(new Award(new JSONObject("{\"id\":3,\"status\":1}")));
        awards.add(new Award(new JSONObject("{\"id\":4,\"status\":-5}")));
        Collections.sort(awards, new AwardComparator());
        List<Long> ids = new ArrayList<Long>();
        for (Award a : awards) ids.add(a.getId());
        // With statuses 1, 0, -5 and -9, the expected order [3, 2, 4, 1] falls by status for this
        // data.
        assertEquals("[3, 2, 4, 1]", ids.toString());
    }
}
