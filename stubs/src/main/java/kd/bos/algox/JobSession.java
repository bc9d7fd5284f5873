// Stand-in for the application platform: an algox job session; data sets are usable without commit.
package kd.bos.algox;

import kd.bos.algo.input.DataSetInput;

public interface JobSession {
    DataSetX fromInput(DataSetInput input);
}
