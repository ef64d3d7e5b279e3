/*
 * Wraps a RedisTemplate of its own for string keys and serialised values. It offers get and set
 * with an optional expiry in seconds, delete, a key check, and a list used as a queue.
 */
package com.talmevia.yundayin.util;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.stereotype.Component;

/**
 * Redis操作：字符串key，JDK序列化的value
 */
@Component
public class RedisUtils {

    /**
     * The template is built here rather than injected, so the constructor alone decides its setup.
     */
    private final RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();

    public RedisUtils(RedisConnectionFactory redisConnectionFactory) {
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        // Only the key serializer is set. Values use the template's default JDK serialisation, so
        // every stored object must be Serializable.
        redisTemplate.setKeySerializer(RedisSerializer.string());
        // Must run after the setters, because it fills in the default serializers that the
        // template needs before use.
        redisTemplate.afterPropertiesSet();
    }

    public boolean hasKey(String key) {
        // hasKey can return null, and this treats null as absent.
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    public Object get(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    public void set(String key, Object value) {
        redisTemplate.opsForValue().set(key, value);
    }

    public void set(String key, Object value, long seconds) {
        redisTemplate.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
    }

    public void del(String key) {
        redisTemplate.delete(key);
    }

    /**
     * 从列表右侧放入
     */
    public void rightPush(String key, Object value) {
        redisTemplate.opsForList().rightPush(key, value);
    }

    /**
     * 从列表左侧取出，列表为空时返回null
     */
    public Object leftPop(String key) {
        return redisTemplate.opsForList().leftPop(key);
    }
}
