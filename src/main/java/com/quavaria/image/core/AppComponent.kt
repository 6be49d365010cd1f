/*
 * Dagger component over AppModule that fills the @Inject fields of the three activities and the
 * application; its @Singleton scope shares each singleton binding within one component instance.
 */
package com.quavaria.image.core

import com.quavaria.image.features.about.AboutActivity
import com.quavaria.image.features.annoimage.AnnotateImageActivity
import com.quavaria.image.features.imagepicker.MainActivity
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component (
    modules = [(AppModule::class)]
)
interface AppComponent {

    //Injections
    fun inject(activity: MainActivity)

    fun inject(activity: AnnotateImageActivity)

    fun inject(activity: AboutActivity)

    fun inject(application: AnnotateApplication)
}
