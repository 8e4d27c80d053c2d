package cn.velravia.app.net;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CDJsonTest
{
	public static class Entity
	{
		public String d_name = null;
		public int[] d_ids = {1, 2};
		public String[] d_tags = {"a", null};
	}

	/** A field left null and a primitive array go out as JSON null and a JSON array. */
	@Test
	public void nullFieldAndIntArrayAreSerialized() throws Exception
	{
		JSONObject json = CDJson.getJSONObject(new Entity());
		assertEquals(JSONObject.NULL, json.get("d_name"));
		assertEquals("[1,2]", json.getJSONArray("d_ids").toString());
		assertEquals("[\"YQ==\",null]", json.getJSONArray("d_tags").toString());
	}
}
