// Stand-in for the IK analysis plug-in, which no registry serves for Elasticsearch 7.10: registers an analyzer named ik_smart.
package org.elasticsearch.plugin.analysis.ik;

import java.util.Collections;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.analysis.AbstractIndexAnalyzerProvider;
import org.elasticsearch.index.analysis.AnalyzerProvider;
import org.elasticsearch.indices.analysis.AnalysisModule;
import org.elasticsearch.plugins.AnalysisPlugin;
import org.elasticsearch.plugins.Plugin;

/**
 * Analysis plug-in registering {@code ik_smart}; Lucene's standard analyzer does the work.
 */
public class IkSmartStandInPlugin extends Plugin implements AnalysisPlugin {

    @Override
    public Map<String, AnalysisModule.AnalysisProvider<AnalyzerProvider<? extends Analyzer>>> getAnalyzers() {
        return Collections.singletonMap("ik_smart", IkSmartAnalyzerProvider::new);
    }

    /**
     * Gives a standard analyzer under the ik_smart name.
     */
    static class IkSmartAnalyzerProvider extends AbstractIndexAnalyzerProvider<StandardAnalyzer> {

        private final StandardAnalyzer analyzer = new StandardAnalyzer();

        IkSmartAnalyzerProvider(IndexSettings indexSettings, Environment environment, String name, Settings settings) {
            super(indexSettings, name, settings);
        }

        @Override
        public StandardAnalyzer get() {
            return analyzer;
        }
    }
}
