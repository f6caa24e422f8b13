package ru.bravavia.app

        /**
         * Either coordinate may be null (then there is no name); the place name follows the model's language.
         */
        private suspend fun bootWeatherPlace(lat: Double?, lon: Double?, model: RadioModel) =
            if (lat == null || lon == null) "" else WeatherClient.reversePlace(lat, lon, model.lang)
