// Stand-in for the application platform: string cache that lives as long as the page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
