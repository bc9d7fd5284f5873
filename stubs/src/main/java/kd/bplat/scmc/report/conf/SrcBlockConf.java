// Stand-in for the application platform: one source block of a report (an entity queried by the engine).
package kd.bplat.scmc.report.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SrcBlockConf {
    private final String srcEntity;
    private QFilter dataFs;
    private final Map<String, String> repoColFullSrcColMap;
    private final Map<String, String> repoColSrcColMap;

    public SrcBlockConf(String srcEntity, QFilter dataFs, Map<String, String> cols) {
        this.srcEntity = srcEntity;
        this.dataFs = dataFs;
        this.repoColFullSrcColMap = new LinkedHashMap<>(cols);
        this.repoColSrcColMap = new LinkedHashMap<>(cols);
    }

    public String getSrcEntity() {
        return srcEntity;
    }

    public QFilter getDataFs() {
        return dataFs;
    }

    public void setDataFs(QFilter dataFs) {
        this.dataFs = dataFs;
    }

    /** Report column -> full source path (or expression); the engine selects from this map. */
    public Map<String, String> getRepoColFullSrcColMap() {
        return repoColFullSrcColMap;
    }

    public Map<String, String> getRepoColSrcColMap() {
        return repoColSrcColMap;
    }
}
