/*
 * Parses the "result" array of timeline entries and converts them with DeepNews.toNewsNodeList,
 * which flattens each entry's user, photo, comment, photos and date.
 */
package by.obtevan.gifstory.transport.response;

import by.obtevan.gifstory.model.News;
import by.obtevan.gifstory.transport.response.model.DeepNews;

import com.google.api.client.util.Key;
import com.google.common.collect.Lists;

import java.util.List;

public class TimelineResponse extends Response {
    @Key("result")
    private List<DeepNews> news = Lists.newArrayList();

    public List<News> getNews() {
        return DeepNews.toNewsNodeList(news);
    }
}
