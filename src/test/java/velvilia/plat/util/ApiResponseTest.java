package velvilia.plat.util;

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
public class ApiResponseTest {

    @Test
    public void errorReplyOfTheHttpHelperIsNotOkAndKeepsItsFields() {
        ApiResponse r = new ApiResponse(
                "{\"isok\":false,\"err\":\"c103\",\"etype\":\"error\",\"msg\":\"请求连接超时,请稍后重试\"}");
        assertFalse(r.isIsok());
        assertEquals("c103", r.getErr());
        assertEquals("error", r.getEtype());
        assertEquals("请求连接超时,请稍后重试", r.getMsg());
        assertFalse(r.handleResult(null, "test"));
    }

    @Test
    public void dataIsJsonTextWhetherSentAsTextOrAsObject() throws Exception {
        ApiResponse asText = new ApiResponse("{\"isok\":true,\"data\":\"{\\\"ps\\\":12,\\\"unit\\\":\\\"大米\\\"}\"}");
        assertTrue(asText.handleResult(null, "test"));
        assertEquals(12, new JSONObject(asText.getData()).getInt("ps"));

        ApiResponse asObject = new ApiResponse("{\"isok\":true,\"data\":{\"open\":1}}");
        assertTrue(asObject.isIsok());
        assertEquals(1, new JSONObject(asObject.getData()).getInt("open"));
    }

    @Test
    public void nullEmptyAndGarbageRepliesAreNotOk() {
        for (String reply : new String[] { null, "", "<html>502</html>", "[1,2]", "{\"isok\":" }) {
            ApiResponse r = new ApiResponse(reply);
            assertFalse(String.valueOf(reply), r.isIsok());
            assertEquals("error", r.getEtype());
            assertFalse(r.getMsg().isEmpty());
        }
    }
}
