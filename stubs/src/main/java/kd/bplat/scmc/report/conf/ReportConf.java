// Stand-in for the application platform: a report's configuration (the "report" object of its metadata file).
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public class ReportConf {
    private final JSONObject json;
    private final List<BigTableColConf> bigTableColConf = new ArrayList<>();

    public ReportConf(JSONObject json) {
        this.json = json;
        JSONArray cols = json.getJSONArray("columns");
        for (int i = 0; cols != null && i < cols.size(); i++) {
            bigTableColConf.add(new BigTableColConf(cols.getJSONObject(i)));
        }
    }

    public List<BigTableColConf> getBigTableColConf() {
        return bigTableColConf;
    }

    public String getQueryClass() {
        return json.getString("query");
    }

    public String getHandleClass() {
        return json.getString("handle");
    }

    /** Fresh block configurations (handles change their filters and maps per query). */
    public List<SrcBlockConf> newBlocks() {
        List<SrcBlockConf> blocks = new ArrayList<>();
        JSONArray arr = json.getJSONArray("blocks");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject b = arr.getJSONObject(i);
            QFilter fs = null;
            JSONArray filters = b.getJSONArray("filters");
            for (int j = 0; filters != null && j < filters.size(); j++) {
                JSONArray f = filters.getJSONArray(j);
                QFilter q = new QFilter(f.getString(0), f.getString(1), f.get(2));
                fs = fs == null ? q : fs.and(q);
            }
            Map<String, String> cols = new LinkedHashMap<>();
            JSONObject c = b.getJSONObject("cols");
            if (c != null) {
                c.forEach((k, v) -> cols.put(k, String.valueOf(v)));
            }
            blocks.add(new SrcBlockConf(b.getString("entity"), fs, cols));
        }
        return blocks;
    }
}
