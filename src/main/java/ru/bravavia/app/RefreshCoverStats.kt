package ru.bravavia.app

        /**
         * Station may be null; then there are no stats.
         */
        private suspend fun refreshCoverStats(model: RadioModel, s: Station?) = s?.let { model.fetchStats(it) }
