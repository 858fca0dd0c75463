/*
 * Wraps a single entity of any type, the shape Dokan uses to hand back user results.
 */
package com.zalsavik.dokan.common.dto;

public class ResponseDto<T> {
    private T entity;

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }

}
