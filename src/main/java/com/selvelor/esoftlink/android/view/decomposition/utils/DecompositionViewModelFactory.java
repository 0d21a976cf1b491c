/*
 * Serves view models from one process-wide factory. UsagesDecompositionViewModel and its
 * subclasses are cached per class, so repeated create calls for a class return the same instance,
 * and each call raises that instance's reference count. A new instance is built through a public
 * constructor taking a Runnable; running it drops the cache entry so the next request builds
 * afresh. Any other class goes to the default no-argument creation.
 */
package com.selvelor.esoftlink.android.view.decomposition.utils;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.view.decomposition.UsagesDecompositionViewModel;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class DecompositionViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private final Map<Class<? extends ViewModel>, ViewModel> sharedCache = new HashMap<>();

    private DecompositionViewModelFactory() {}

    public static DecompositionViewModelFactory getFactory() {
        return DecompositionViewModelFactoryHolder.instance;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (UsagesDecompositionViewModel.class.isAssignableFrom(modelClass)) {
            UsagesDecompositionViewModel viewModel;
            if (sharedCache.containsKey(modelClass)) {
                viewModel = (UsagesDecompositionViewModel) sharedCache.get(modelClass);
            } else {
                try {
                    // getConstructor finds only public constructors; if the class has none taking
                    // a Runnable, the NoSuchMethodException surfaces as a RuntimeException and
                    // nothing is cached.
                    viewModel = (UsagesDecompositionViewModel) modelClass.getConstructor(Runnable.class).newInstance(
                            (Runnable) () -> {
                                sharedCache.remove(modelClass);
                            });
                } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                    throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                }
                sharedCache.put(modelClass, viewModel);
            }
            // Runs on cache hits and fresh instances alike.
            viewModel.incRefCount();
            return (T) viewModel;
        }
        return super.create(modelClass);
    }

    /**
     * Holder idiom: the singleton is built lazily and thread-safely on first getFactory. The
     * HashMap itself is not synchronized.
     */
    private static class DecompositionViewModelFactoryHolder {
        private final static DecompositionViewModelFactory instance = new DecompositionViewModelFactory();
    }
}
