package com.calnelor.ultraman.adapter.elasticsearch;

import com.calnelor.ultraman.adapter.elasticsearch.config.UltramanESAutoConfiguration;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The host loads the adapter through spring.factories and gets every bean it declares, the lazy
 * ones when first asked for.
 */
class AutoConfigurationTest extends HostTest {

    @Test
    void everyBeanOfTheAutoConfigurationIsCreated() {
        assertThat(context.getBeansOfType(UltramanESAutoConfiguration.class)).hasSize(1);
        for (Method method : UltramanESAutoConfiguration.class.getDeclaredMethods()) {
            Bean bean = method.getAnnotation(Bean.class);
            if (bean != null) {
                String name = bean.value().length > 0 ? bean.value()[0] : method.getName();
                assertThat(context.getBean(name)).as(name).isInstanceOf(method.getReturnType());
            }
        }
    }
}
