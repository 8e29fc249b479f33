package com.ibm.fci.batch.step;

import java.lang.reflect.Field;

import javax.batch.runtime.context.JobContext;
import javax.inject.Inject;

import org.apache.batchee.container.proxy.ProxyFactory;
import org.apache.batchee.container.services.factory.DefaultBatchArtifactFactory;

/**
 * The batch artifacts as the host makes them (CDI beans, batchee.properties of the tests): the batch runtime without
 * CDI fills only the fields a class declares itself, CDI also the @Inject JobContext of its superclasses
 * (FCIBatchlet).
 */
public class HostBatchArtifactFactory extends DefaultBatchArtifactFactory {

	@Override
	public Instance load(String batchId) {
		Instance instance = super.load(batchId);
		for (Class<?> type = instance.getValue().getClass().getSuperclass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() == JobContext.class && field.isAnnotationPresent(Inject.class)) {
					field.setAccessible(true);
					try {
						field.set(instance.getValue(), ProxyFactory.getInjectionReferences().getJobContext());
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return instance;
	}
}
