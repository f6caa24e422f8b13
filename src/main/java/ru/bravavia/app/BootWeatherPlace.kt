package ru.bravavia.app

        /**
         * Either coordinate may be null; the place name follows the model's language.
         */
        private suspend fun bootWeatherPlace(lat: Double?, lon: Double?, model: RadioModel) =
            WeatherClient.reversePlace(lat, lon, model.lang)
