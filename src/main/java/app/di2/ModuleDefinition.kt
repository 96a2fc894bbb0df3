/*
 * Registers the given Context as root-scope singletons in a dependency module. Id 0 binds it under
 * Application and also under Context, and any other id binds it under Context alone. Each branch
 * wraps a ContextFactory in a BeanDefinition and SingleInstanceFactory, indexes it by its primary
 * type, and queues it for eager creation when the module is createdAtStart.
 */
package app.di2

import android.app.Application
import android.content.Context
import definition.BeanDefinition
import definition.BeanKind
import definition.DefinitionBinding
import instance.SingleInstanceFactory
import keys.DefinitionKeys
import module.ModuleBuilder
import registry.ScopeRegistry

class ModuleDefinition(
    private val context: Context,
    private val id: Int,
) : Function1<ModuleBuilder, Unit> {
    override fun invoke(module: ModuleBuilder) {
        when (id) {
            0 -> {
                // Register the Application singleton and also bind it to the Context type
                val definitionFactory = ContextFactory(context, 0)
                val scopeQualifier = ScopeRegistry.rootScopeQualifier
                val beanDefinition =
                    BeanDefinition(
                        scopeQualifier,
                        Application::class,
                        null,
                        definitionFactory,
                        BeanKind.Singleton,
                        emptyList(),
                    )
                val factory = SingleInstanceFactory(beanDefinition)
                module.indexPrimaryType(factory)
                if (module.createdAtStart) {
                    module.prepareForCreationAtStart(factory)
                }
                DefinitionBinding(module, factory)
                val contextType = Context::class
                // Adding Context as a secondary type and indexing a Context key to the same
                // factory means Context lookups, such as KoinResolver id 0, get the Application
                // instance.
                beanDefinition.secondaryTypes = beanDefinition.secondaryTypes + contextType
                val mapping = DefinitionKeys.indexKey(contextType, null, scopeQualifier)
                module.mappings.put(mapping, factory)
            }
            else -> {
                // Register the plain Context singleton
                val definitionFactory = ContextFactory(context, 1)
                val scopeQualifier = ScopeRegistry.rootScopeQualifier
                val beanDefinition =
                    BeanDefinition(
                        scopeQualifier,
                        Context::class,
                        null,
                        definitionFactory,
                        BeanKind.Singleton,
                        emptyList(),
                    )
                val factory = SingleInstanceFactory(beanDefinition)
                module.indexPrimaryType(factory)
                if (module.createdAtStart) {
                    module.prepareForCreationAtStart(factory)
                }
            }
        }
    }
}
