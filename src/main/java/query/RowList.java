/*
 * The list of JSON rows that PointStore.query returns.
 */
package query;

import java.util.ArrayList;

import org.json.JSONObject;

public final class RowList extends ArrayList<JSONObject> {
}
