package me.ixroza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubserver.AppTestRunner;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
// Plain Application: these rules need none of the app's start-up.
@Config(application = android.app.Application.class)
public class ApiResultTest {

    @Test
    public void acceptedReplyIsSuccessAndOkWithItsDataAsJsonText() throws Exception {
        ApiResult r = new ApiResult("{\"isok\":true,\"data\":{\"tks\":[],\"is_new\":1}}");
        assertTrue(r.isSuccess());
        assertTrue(r.isIsok());
        assertTrue(r.handleResult(null, "hot", false));
        assertEquals(1, new JSONObject(r.getData()).getInt("is_new"));
    }

    @Test
    public void serverRefusalIsParsedButNotOk() {
        ApiResult r = new ApiResult("{\"isok\":false,\"err\":\"e09\",\"etype\":\"warning\",\"msg\":\"请先验证\"}");
        assertTrue(r.isSuccess());
        assertFalse(r.isIsok());
        assertFalse(r.handleResult(null, "lucky"));
        assertEquals("e09", r.getErr());
        assertEquals("请先验证", r.getMsg());
    }

    @Test
    public void networkFailureReplyOfTheHttpHelperIsNotOk() {
        ApiResult r = new ApiResult("{\"isok\":false,\"err\":\"c02\",\"etype\":\"error\",\"msg\":\"请检查手机是否能上网\"}");
        assertFalse(r.isIsok());
        assertFalse(r.handleResult(null, "hot", false));
        assertEquals("c02", r.getErr());
    }

    @Test
    public void missingOrBrokenReplyIsNeitherSuccessNorOk() {
        ApiResult empty = new ApiResult();
        empty.setErrstr("unknown host");
        assertFalse(empty.isSuccess());
        assertFalse(empty.isIsok());
        assertEquals("unknown host", empty.getMsg());

        ApiResult broken = new ApiResult("<html>502</html>");
        assertFalse(broken.isSuccess());
        assertFalse(broken.isIsok());
    }
}
